/*
 * Orders ONVIF profiles by pixelCount from largest to smallest by swapping the arguments, e.g.
 * 2073600 before 307200.
 */
package eu.dorretix.surveillancelauncher

internal class PixelCountDescendingComparator : Comparator<OnvifProfile> {
    override fun compare(first: OnvifProfile, second: OnvifProfile): Int {
        return compareValues(second.pixelCount, first.pixelCount)
    }
}
