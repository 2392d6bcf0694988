/*
 * Orders cameras by ascending position; compareValues would sort a null position first.
 */
package eu.dorretix.surveillancelauncher

internal class CameraPositionComparator : Comparator<ConnectedCamera> {
    override fun compare(left: ConnectedCamera, right: ConnectedCamera): Int =
            compareValues(left.position, right.position)
}
