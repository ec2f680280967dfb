/*
 * Carries a fixed set of shot-describing EXIF tags from one image's attributes onto another and
 * writes them out. ExifAttributes handles all reading, setting and saving.
 */
package exif

import android.media.ExifInterface
import metadata.ExifAttributes

object ExifCopier {

    // The tags that describe the shot. The pixel-size tags are left out: a resized file keeps its
    // own.
    private val tags = listOf(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_EXPOSURE_TIME,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP
    )

    /**
     * Copies the tags that [from] has onto [to], then saves [to].
     */
    fun copyExif(from: ExifAttributes, to: ExifAttributes) {
        for (tag in tags) {
            // Tags that from lacks are skipped, so to keeps its own value for them instead of
            // having it cleared.
            from.getAttribute(tag)?.let { to.setAttribute(tag, it) }
        }
        // Saves once, after every tag is set. setAttribute only changes the in-memory attributes,
        // so the file is unchanged until this call, which can throw IOException.
        to.saveAttributes()
    }
}
