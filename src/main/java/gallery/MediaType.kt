/*
 * Maps each kind of media that can be saved to the name of its shared storage folder.
 */
package gallery

import android.os.Environment

enum class MediaType {
    IMAGES,
    VIDEOS,
    DOWNLOADS;

    /**
     * The shared folder that this type is saved into.
     */
    fun directory(): String {
        // The tests show IMAGES going under "Pictures", VIDEOS under "Movies" and DOWNLOADS under
        // "Download".
        return when (this) {
            IMAGES    -> Environment.DIRECTORY_PICTURES
            VIDEOS    -> Environment.DIRECTORY_MOVIES
            DOWNLOADS -> Environment.DIRECTORY_DOWNLOADS
        }
    }
}
