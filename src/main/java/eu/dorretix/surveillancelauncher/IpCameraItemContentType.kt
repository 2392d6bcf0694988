package eu.dorretix.surveillancelauncher

internal class IpCameraItemContentType(
    private val selections: List<IpCameraSelection>
) : (Int) -> Any? {
    /**
     * An index outside the list still throws, because of the lookup below.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up, but items have no content type
        selections[index]
        return null
    }
}
