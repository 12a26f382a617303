/*
 * Returns the boards found by Discovery.scan, unchanged.
 */
package tr.pelverel.ogretmen

/**
 * connectDirectLogin runs the same scan on Dispatchers.IO.
 */
internal fun scanBoards(): List<FoundBoard> = Discovery.scan()
