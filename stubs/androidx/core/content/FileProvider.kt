// Stands in for androidx.core.content.FileProvider (Jetpack, Android-only): content:// uris for files under the roots its paths xml names, and the provider that opens them.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * This stub does not override attachInfo, whereas the library rejects a provider that is exported
 * or does not grant uri permissions.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(context!!, uri).extension) ?: "application/octet-stream"

    /**
     * The projection is ignored and both columns are always returned, whereas the library returns
     * only the requested ones of these two.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (fileFor(context!!, uri).delete()) 1 else 0

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"

        /** content://[authority]/<root name>/<path under that root> for [file]. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.removePrefix(root.path).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context, uri.authority!!)[segments.first()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            if (!file.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond configured root")
            return file
        }

        /** The roots named in the provider's paths xml, by name. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA)
                ?: throw IllegalArgumentException("Missing $META_DATA meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path roots are read; the library also honours
                // root-path and the external path kinds, which this stub skips.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
            }
            return roots
        }
    }
}
