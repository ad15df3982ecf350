// Stands in for androidx.exifinterface.media.ExifInterface (Jetpack, Android-only): the same work done by the platform's android.media.ExifInterface.
package androidx.exifinterface.media

import java.io.File
import java.io.InputStream

class ExifInterface private constructor(private val exif: android.media.ExifInterface) {
    constructor(file: File) : this(android.media.ExifInterface(file))

    constructor(input: InputStream) : this(android.media.ExifInterface(input))

    fun setAttribute(tag: String, value: String?) = exif.setAttribute(tag, value)

    fun saveAttributes() = exif.saveAttributes()

    fun getAttributeBytes(tag: String): ByteArray? = exif.getAttributeBytes(tag)

    companion object {
        const val TAG_XMP = android.media.ExifInterface.TAG_XMP
    }
}
