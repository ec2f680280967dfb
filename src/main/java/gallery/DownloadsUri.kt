/*
 * Gives the MediaStore Downloads collection URI on the primary external volume.
 */
package gallery

import android.net.Uri
import android.provider.MediaStore

object DownloadsUri {

    fun contentUri(): Uri {
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }
}
