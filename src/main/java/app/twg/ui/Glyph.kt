/*
 * Declares the fixed set of glyph kinds, from Id to Handset, as an enum.
 */
package app.twg.ui

enum class Glyph { Id, Mail, Phone, Calendar, Desktop, Handset }
