package eu.dorretix.surveillancelauncher

private class ItemTypeFunction(
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Bounds-checks the index; every row shares the null content type.
        items[index]
        return null
    }
}
