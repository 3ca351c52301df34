package app.twg.ui
