/*
 * Orders connected cameras by ascending position only, so cameras with equal positions compare as
 * equal and are not told apart by id.
 */
package eu.dorretix.surveillancelauncher

private class ConnectedCameraPositionComparator : Comparator<ConnectedCamera> {
    override fun compare(left: ConnectedCamera, right: ConnectedCamera): Int {
        return compareValues(left.position, right.position)
    }
}
