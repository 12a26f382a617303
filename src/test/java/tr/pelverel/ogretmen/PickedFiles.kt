// Stands in for the documents app behind the system file picker and the "share" sheet: it serves the
// files a test puts as content://tr.pelverel.test.dosya/<name>, with their name, size and data.
package tr.pelverel.ogretmen

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.robolectric.Shadows.shadowOf

class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(uri.lastPathSegment, sizes[uri.lastPathSegment]))
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "tr.pelverel.test.dosya"
        private val sizes = HashMap<String, Int>()

        /** Offers [data] as [name] and returns its Uri. */
        fun put(name: String, data: ByteArray): Uri {
            sizes[name] = data.size
            return Uri.parse("content://$AUTHORITY/$name").also {
                shadowOf(PelveRelApp.context.contentResolver).registerInputStreamSupplier(it) { data.inputStream() }
            }
        }
    }
}
