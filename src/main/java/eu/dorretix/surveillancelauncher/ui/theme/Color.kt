package eu.dorretix.surveillancelauncher.ui.theme

import androidx.compose.ui.graphics.Color

// The app's colours; IMRed, IMBlack and the white text match R.color.im_red, im_black and im_white.
val IMRed = Color(0xFFC62828)
val IMRedActive = Color(0xFFFF5252)
val IMBlack = Color(0xFF000000)
val IMNearBlack = Color(0xFF16191D)
val IMWhite = Color(0xFFFFFFFF)
