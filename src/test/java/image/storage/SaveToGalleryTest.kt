/*
 * Drives ImageStorage's gallery saving under Robolectric and reads the results back through the
 * content resolver. The tests cover saving from a file and from raw bytes, mapping and normalizing
 * folders into RELATIVE_PATH, taking the name from the path, and rejecting non-media MIME types
 * and requests with no content. They also cover SDK 28, with its permission check, numbered
 * duplicates and media scan.
 */
package image.storage

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import gallery.MediaType
import gallery.PlatformException
import gallery.SaveRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveToGalleryTest {

    private val application = RuntimeEnvironment.getApplication()
    private val storage = ImageStorage(application)
    private val resolver = application.contentResolver

    /**
     * Queries one column of the row at uri and asserts that the row exists, so a missing row fails
     * the test instead of yielding null.
     */
    private fun column(uri: String, name: String): String? =
        resolver.query(Uri.parse(uri), arrayOf(name), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            it.getString(0)
        }

    /**
     * Counts every row under a collection URI; used to confirm that nothing was inserted.
     */
    private fun rowCount(uri: Uri): Int = resolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun savesAnImageFileIntoPictures() {
        val source = File(application.cacheDir, "in.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // An image/jpeg request ends up in the Images collection, as the next assertion checks.
        val uri = storage.saveMedia(SaveRequest(path = source.path, name = "out.jpg", mimeType = "image/jpeg", folder = "Album"))

        assertTrue(uri.startsWith(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()))
        assertEquals("out.jpg", column(uri, MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", column(uri, MediaStore.MediaColumns.MIME_TYPE))
        // trimEnd drops any trailing slash the stored relative path may carry.
        assertEquals("Pictures/Album", column(uri, MediaStore.MediaColumns.RELATIVE_PATH)!!.trimEnd('/'))
        // An IS_PENDING value of 0 shows that the row was finalized after its content was written.
        assertEquals("0", column(uri, MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(byteArrayOf(1, 2, 3), resolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() })
    }

    @Test
    fun savesVideoBytesIntoANormalizedFolderAndDownloads() {
        // "/Trips//2026/" is normalized to "Trips/2026" and placed under Movies.
        val video = storage.saveMedia(SaveRequest(bytes = byteArrayOf(9), name = "clip.mp4", mimeType = "video/mp4", folder = "/Trips//2026/"))
        assertEquals("Movies/Trips/2026", column(video, MediaStore.MediaColumns.RELATIVE_PATH)!!.trimEnd('/'))

        // With no name, the path's last segment names the row.
        val source = File(application.cacheDir, "notes.pdf").apply { writeBytes(byteArrayOf(4)) }
        // Calls saveToGallery with DOWNLOADS passed explicitly, rather than going through
        // saveMedia.
        val download = storage.saveToGallery(SaveRequest(path = source.path, mimeType = "application/pdf"), MediaType.DOWNLOADS)
        assertEquals("notes.pdf", column(download, MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download", column(download, MediaStore.MediaColumns.RELATIVE_PATH)!!.trimEnd('/'))
    }

    @Test
    fun rejectsOtherMimeTypesAndRequestsWithoutContent() {
        val error = assertThrows(PlatformException::class.java) {
            // text/plain is neither an image nor a video type, so the save fails with code
            // InvalidMimeType.
            storage.saveMedia(SaveRequest(bytes = byteArrayOf(1), name = "a.txt", mimeType = "text/plain"))
        }
        assertEquals("InvalidMimeType", error.code)

        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        assertThrows(IllegalArgumentException::class.java) {
            // With neither a path nor bytes the save throws, and the row count below shows no
            // Images row was left behind.
            storage.saveMedia(SaveRequest(name = "empty.png", mimeType = "image/png"))
        }
        assertEquals(0, rowCount(images))
    }

    @Test
    fun writesPublicFilesOnAndroid9() {
        // Sets SDK_INT to 28 so that saving writes public files, which the paths below are
        // compared against.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val request = SaveRequest(bytes = byteArrayOf(5, 6), name = "shot.png", mimeType = "image/png", folder = "Album")
            // Without WRITE_EXTERNAL_STORAGE, the save fails with code PermissionDenied.
            val denied = assertThrows(PlatformException::class.java) { storage.saveMedia(request) }
            assertEquals("PermissionDenied", denied.code)

            shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val first = File(storage.saveMedia(request))
            // Saving the same request twice: the second save gets " (1)" before the extension
            // instead of overwriting the first file.
            val second = File(storage.saveMedia(request))

            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Album")
            assertEquals(File(folder, "shot.png").absolutePath, first.absolutePath)
            assertEquals(File(folder, "shot (1).png").absolutePath, second.absolutePath)
            assertArrayEquals(byteArrayOf(5, 6), second.readBytes())
            // Both written paths must have been passed to the media scanner.
            assertEquals(setOf(first.absolutePath, second.absolutePath), ShadowMediaScannerConnection.getSavedPaths().toSet())
        } finally {
            // Restoring SDK_INT inside finally means later tests see 35 even when an assertion
            // above fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
