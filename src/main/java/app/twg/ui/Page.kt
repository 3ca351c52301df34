/*
 * Enumerates the app's pages, Home through Profile, as enum constants.
 */
package app.twg.ui

enum class Page {
    Home, Nodes, Settings, Protocol, Split, Apps, AdBlock, PortForward, Language, Appearance,
    Plans,
    Account,
    Profile,
}
