/*
 * Bundles a name, host, port and id into one read-only value compared by content.
 */
package tr.pelverel.ogretmen

data class FoundBoard(val name: String, val host: String, val port: Int, val id: String)
