/*
 * Exercises ImageStorage.resizeImage and saveScaledBitmap against real encoding and decoding. A
 * 400x300 JPEG carrying EXIF orientation and make tags is resized, and the tests check the output
 * path in the cache directory, the scaled sizes, the copied EXIF, sampled decoding, the cases that
 * return the input path, the zero-limit error, and the choice between PNG and JPEG.
 */
package image.storage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResizeImageTest {

    private val application = RuntimeEnvironment.getApplication()
    private val storage = ImageStorage(application)

    private fun photo(): String {
        val file = File(application.filesDir, "photo.jpg")
        // RGB_565 has no alpha channel, so the source is an opaque JPEG.
        file.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply {
            // The resize test only checks that this value is copied across unchanged.
            setAttribute(ExifInterface.TAG_ORIENTATION, "6")
            setAttribute(ExifInterface.TAG_MAKE, "Acme")
            saveAttributes()
        }
        return file.path
    }

    private fun size(path: String): Pair<Int, Int> {
        // inJustDecodeBounds fills in outWidth and outHeight without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Pair(options.outWidth, options.outHeight)
    }

    /**
     * Returns the file's first byte: 0x89 begins the PNG signature and 0xff the JPEG start marker.
     */
    private fun header(file: File): Int = file.readBytes()[0].toInt() and 0xff

    @Test
    fun resizesIntoTheCacheKeepingExif() {
        // A width limit of 100 with no height limit scales 400x300 by 0.25, giving 100x75.
        val resized = storage.resizeImage(photo(), 100.0, null, 80)

        // The output is named "scaled_" plus the source file's name, in the cache directory.
        assertEquals(File(application.cacheDir, "scaled_photo.jpg").path, resized)
        assertEquals(Pair(100, 75), size(resized))
        val exif = ExifInterface(resized)
        assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION))
        assertEquals("Acme", exif.getAttribute(ExifInterface.TAG_MAKE))

        // With limits of 200 and 50 the height binds: 300 down to 50 is a factor of 1/6, and 400/6
        // ≈ 66.7 gives 67.
        assertEquals(Pair(67, 50), size(storage.resizeImage(photo(), 200.0, 50.0, 80)))
    }

    @Test
    fun decodesLargeImagesSampledDown() {
        // One-pixel stripes: a sampled decode blends them to grey, a full decode keeps them apart.
        val stripes = IntArray(400 * 300) { if (it % 2 == 0) 0xff000000.toInt() else -1 }
        val file = File(application.filesDir, "stripes.jpg")
        file.outputStream().use { Bitmap.createBitmap(stripes, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }

        // Pixel (50, 37) lies mid-image in the 100x75 output, and shr 16 and 0xff extracts its red
        // channel.
        val red = BitmapFactory.decodeFile(storage.resizeImage(file.path, 100.0, null, 100)).getPixel(50, 37) shr 16 and 0xff
        // The 64..192 window leaves room for JPEG error around the blended grey.
        assertTrue("red $red", red in 64..192)
    }

    @Test
    fun returnsTheGivenPathOrRejectsAZeroLimit() {
        val path = photo()
        // With no limits at all, the input path comes back unchanged.
        assertEquals(path, storage.resizeImage(path, null, null, 100))
        val unreadable = File(application.filesDir, "broken.jpg").apply { writeText("not an image") }.path
        // A file that cannot be decoded also comes back as its own path, and no exception is
        // thrown.
        assertEquals(unreadable, storage.resizeImage(unreadable, 100.0, null, 80))

        // 0.0 is neither -1 nor positive, so it is rejected with the "Invalid width" message.
        val error = assertThrows(IllegalArgumentException::class.java) { storage.resizeImage(path, 0.0, null, 80) }
        assertEquals("Invalid width: 0.0", error.message)
    }

    @Test
    fun savesTransparentBitmapsAsPngAndOpaqueOnesAsJpeg() {
        // A freshly created ARGB_8888 bitmap is fully transparent, so it is saved as PNG. 40x20
        // shrinks to the 20x10 limits.
        val png = storage.saveScaledBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 20.0, 10.0, 80, "a.png")
        assertEquals(application.cacheDir, png.parentFile)
        assertEquals(Pair(20, 10), size(png.path))
        assertEquals(0x89, header(png))

        // RGB_565 cannot hold alpha, so this bitmap comes out as JPEG.
        val jpeg = storage.saveScaledBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.RGB_565), 20.0, 10.0, 80, "b.jpg")
        assertEquals(0xff, header(jpeg))
    }
}
