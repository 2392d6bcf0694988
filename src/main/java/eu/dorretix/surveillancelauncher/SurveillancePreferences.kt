package eu.dorretix.surveillancelauncher

/**
 * 554 is the standard RTSP port.
 */
const val DEFAULT_CAMERA_PORT = 554
