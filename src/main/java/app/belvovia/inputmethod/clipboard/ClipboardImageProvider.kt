/*
 * Serves clipboard images to other apps through content URIs, read only. uriOf builds a URI
 * carrying only a file's name; file maps that name back into the image directory and rejects
 * anything else, and query and openFile both go through it. query answers only the name, size and
 * MIME type columns, and the insert, delete and update methods change nothing.
 */
package app.belvovia.inputmethod.clipboard

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * 以 content:// 只读地交出剪贴板图片，文件都在本应用的图片目录里。
 */
class ClipboardImageProvider : ContentProvider() {

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = mimeOf(uri.lastPathSegment ?: "")

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? {
        val file = file(uri)
        // 只保留认识的列
        val columns = projection?.filter { it in COLUMNS }?.toTypedArray() ?: COLUMNS
        return MatrixCursor(columns, 1).apply {
            addRow(
                columns.map { column ->
                    when (column) {
                        OpenableColumns.DISPLAY_NAME -> file.name
                        OpenableColumns.SIZE -> file.length()
                        MediaStore.MediaColumns.MIME_TYPE -> mimeOf(file.name)
                        else -> mimeOf(file.name)
                    }
                },
            )
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than "r", including "rw" or "w", is refused.
        if (mode != "r") throw FileNotFoundException("只读")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun file(uri: Uri): File {
        // 文件名就是路径里的最后一段
        val name = uri.lastPathSegment ?: throw FileNotFoundException("没有文件名")
        val dir = imageDir(requireNotNull(context))
        val file = File(dir, name)
        // 父目录的规范路径须就是图片目录，防止跳出目录
        if (file.parentFile?.canonicalPath != dir.canonicalPath || !file.isFile) {
            throw FileNotFoundException(name)
        }
        return file
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "app.belvovia.inputmethod.clipboard"

        /** 图片保存在 filesDir 下的固定目录。 */
        fun imageDir(context: Context): File = File(context.filesDir, "user/clipboard-images")

        fun uriOf(path: String): Uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(File(path).name)
            .build()

        /**
         * Takes the text after the last dot, case-insensitive: "shot.JPG" gives image/jpeg. A name
         * with no dot or an unknown extension falls back to image/png, as getType does for a URI
         * without a last segment.
         */
        fun mimeOf(name: String): String = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/png"
        }

        /** 按 MIME 类型取文件扩展名，不认识的按 png。 */
        fun extensionOf(mime: String): String = when (mime.lowercase()) {
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            else -> "png"
        }

        /**
         * The full column set, used when no projection is given and as the filter for requested
         * columns.
         */
        private val COLUMNS = arrayOf(
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
        )
    }
}
