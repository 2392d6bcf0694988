/*
 * Supplies lazy-list keys by passing each index and its selection to key.
 */
package eu.dorretix.surveillancelauncher

internal class IpCameraItemKey(
    private val key: (Int, IpCameraSelection) -> Any,
    private val selections: List<IpCameraSelection>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, selections[index])
}
