/*
 * Maps a CameraGridLayout to its preferenceValue string through a function object.
 */
package eu.dorretix.surveillancelauncher

private object CameraGridLayoutPreferenceValue : (CameraGridLayout) -> String {
    override fun invoke(layout: CameraGridLayout): String = layout.preferenceValue
}
