/*
 * A thin wrapper over ExifInterface for one file path, so EXIF reads, writes and saves all go
 * through one type.
 */
package metadata

import android.media.ExifInterface

/**
 * The EXIF attributes of the image file at [path].
 */
class ExifAttributes(path: String) {

    /**
     * Created eagerly, so constructing this reads the file and can throw IOException.
     */
    private val exif = ExifInterface(path)

    fun getAttribute(tag: String): String? {
        return exif.getAttribute(tag)
    }

    fun setAttribute(tag: String, value: String?) {
        exif.setAttribute(tag, value)
    }

    @Throws(java.io.IOException::class)
    fun saveAttributes() {
        exif.saveAttributes()
    }
}
