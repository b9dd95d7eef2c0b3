package app.belvovia.inputmethod.settings.page

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves exported log archives from the `log-share` cache directory as
 * read-only content URIs.
 *
 * Access is pinned to the `log-share` directory.
 */
class LogShareProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = MIME

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only plain "r" is accepted, so "rw", "w" or "rwt" fail with the same exception callers
        // get for a missing file.
        if (mode != "r") throw FileNotFoundException("read only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val target = file(uri)
        // Unknown requested columns are dropped rather than rejected, and a null projection
        // returns both columns.
        val columns = projection?.filter { it in COLUMNS }?.toTypedArray() ?: COLUMNS
        val cursor = MatrixCursor(columns, 1)
        // Any column that is not the display name must be SIZE, because the projection was
        // filtered to COLUMNS above.
        cursor.addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) target.name else target.length() })
        return cursor
    }

    /** Resolves the URI to a file strictly inside the share directory, or `FileNotFoundException`. */
    private fun file(uri: Uri): File {
        val name = uri.lastPathSegment ?: throw FileNotFoundException("no file name")
        val dir = shareDir(requireNotNull(context))
        val file = File(dir, name)
        // The last segment only picks the file. The check below is what actually
        // confines access to the directory, so a segment like `../..` cannot
        // escape it.
        if (file.parentFile?.canonicalPath != dir.canonicalPath || !file.isFile) {
            throw FileNotFoundException(name)
        }
        return file
    }

    /**
     * Writes are no-ops, so the share directory only changes through this app's own file code.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        const val AUTHORITY = "app.belvovia.inputmethod.logs"
        const val MIME = "application/zip"

        fun shareDir(context: Context): File = File(context.cacheDir, "log-share")

        /**
         * Only the file name goes into the URI, so the file must sit directly in shareDir for
         * file() to resolve it again.
         */
        fun uriOf(file: File): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(file.name).build()

        private val COLUMNS = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    }
}
