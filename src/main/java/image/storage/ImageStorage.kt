/*
 * Saves and reshapes image files on Android, and wires a dependency graph around a caller-supplied
 * Context. resizeImage reads the image's bounds, works out a size that keeps the aspect ratio,
 * decodes a subsampled bitmap and hands it to saveScaledBitmap, which writes the result into the
 * app cache directory before the EXIF tags are copied over. saveMedia picks a media type from the
 * MIME prefix and passes it to saveToGallery, which writes through MediaStore on Android 10 and
 * newer and straight to public storage folders below that. Every path that reads the context needs
 * it set first.
 */
package image.storage

import gallery.DownloadsUri
import gallery.FileUtils
import gallery.MediaType
import gallery.PlatformException
import gallery.SaveRequest

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import assemblies.Assembly
import bootstrap.Bootstrap
import caching.Caching
import checks.Dimensions
import constants.ConstantSource
import exif.ExifCopier
import metadata.ExifAttributes
import pairs.PairSource
import registrations.Registration
import sources.AdaptedSource
import sources.ValueSource
import triples.TripleSource
import wiring.DefaultSource
import wiring.WiringGraph

/**
 * The context is nullable and can be swapped at any time; build reports a missing one with
 * IllegalStateException, while saveScaledBitmap and saveToGallery fail with a NullPointerException
 * from the not-null assertion.
 */
class ImageStorage(private var _context: Context? = null) : ContextProvider {

    override var context: Context?
        get() = _context
        set(value) {
            _context = value
        }

    /**
     * Wires up the dependency graph around the current context.
     *
     * @return the wired graph
     */
    fun build(): WiringGraph {
        val appContext = context
            ?: throw IllegalStateException(Context::class.java.canonicalName + " must be set")

        val graph = WiringGraph()
        graph.defaults = Caching.cached(DefaultSource.instance)

        // The numeric arguments are passed to these sources as given; contextSource is the root
        // that every later source in this graph is built on.
        val contextSource = ValueSource(6, appContext)
        graph.contextSource = contextSource
        val contextDependent = ValueSource(3, contextSource)
        graph.contextCache = Caching.cached(PairSource(4, contextSource, contextDependent))

        val contextAdapter = AdaptedSource(10, contextSource)
        graph.contextAdapter = contextAdapter
        val contextValueCache = Caching.cached(ValueSource(9, contextSource))
        // This one cached pair is later handed out as store, secondaryStore, tertiaryStore and as
        // two Bootstrap arguments, so all of those consumers share the same cached instance rather
        // than each getting its own.
        val sharedCache = Caching.cached(PairSource(9, contextAdapter, contextValueCache))
        graph.sharedCache = sharedCache

        val constant = ConstantSource(7)
        val tripleSource = TripleSource(contextSource, sharedCache, constant, 10)

        // These reads must come after the assignments to graph.defaults and graph.contextCache
        // above; moving them earlier would hand null or stale values to assembly and registration.
        val defaults = graph.defaults
        val contextCache = graph.contextCache

        val assembly = Assembly(0)
        assembly.defaults = defaults
        assembly.contextCache = contextCache
        assembly.tripleSource = tripleSource
        assembly.store = sharedCache
        assembly.secondaryStore = sharedCache

        val registration = Registration(0)
        registration.contextSource = contextSource
        registration.contextCache = contextCache
        registration.store = sharedCache
        registration.tripleSource = tripleSource
        registration.defaults = defaults
        registration.secondaryStore = sharedCache
        registration.tertiaryStore = sharedCache

        val bootstrap = Bootstrap(defaults, sharedCache, tripleSource, sharedCache)
        // The root groups assembly, registration and bootstrap in one cached TripleSource, and it
        // is the only node the caller needs besides the fields already set on graph.
        graph.root = Caching.cached(TripleSource(assembly, registration, bootstrap, 2))
        return graph
    }

    /**
     * Resize the image if need
     *
     * @param path image path
     * @param maxWidth image max width
     * @param maxHeight image max height
     * @param imageQuality image quality
     *
     * @return String path to file
     */
    fun resizeImage(path: String, maxWidth: Double?, maxHeight: Double?, imageQuality: Int): String {
        // Reads only the header, so no pixel memory is allocated; outWidth and outHeight are
        // filled in, or left at -1 when the file cannot be decoded.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        val originalWidth = options.outWidth.toFloat()
        val originalHeight = options.outHeight.toFloat()

        Dimensions.check("width", originalWidth)
        Dimensions.check("height", originalHeight)

        // The bounds could not be read, return the original file path.
        if (originalWidth == -1f || originalHeight == -1f) {
            return path
        }

        // If no new width or height were specified, and the original image is
        // acceptable, return the original file path.
        if (maxWidth == null && maxHeight == null && imageQuality >= 100) {
            return path
        }

        val resizedFile: File
        try {
            // The last path segment becomes the output name; dropping trailing empty parts keeps a
            // trailing slash from yielding an empty name.
            val pathParts = path.split("/").dropLastWhile { it.isEmpty() }
            val imageName = pathParts[pathParts.size - 1]

            val sourceWidth = originalWidth.toDouble()
            val sourceHeight = originalHeight.toDouble()
            val aspectRatio = sourceWidth / sourceHeight

            // Each side is capped at its rounded limit, so a limit larger than the source never
            // upscales, e.g. source width 800 with maxWidth 1200 stays 800.
            var width = if (maxWidth != null) Math.min(sourceWidth, Math.round(maxWidth).toDouble()) else sourceWidth
            var height = if (maxHeight != null) Math.min(sourceHeight, Math.round(maxHeight).toDouble()) else sourceHeight

            // The check compares the unrounded limit, so only a limit strictly below the source
            // side triggers the aspect-ratio correction.
            val shouldDownscaleWidth = maxWidth != null && maxWidth < sourceWidth
            val shouldDownscaleHeight = maxHeight != null && maxHeight < sourceHeight

            if (shouldDownscaleWidth || shouldDownscaleHeight) {
                // Need to maintain the aspect ratio, so we need to recalculate
                // the width and height dimensions based on the aspect ratio.
                val widthCauseHeight = height * aspectRatio
                val heightCauseWidth = width / aspectRatio

                // Example: a 4000x3000 source with maxWidth 1000 and no maxHeight gives width
                // 1000, height 3000 and ratio 1.333; heightCauseWidth is 750, which is not above
                // 3000, so height becomes 750 for a 1000x750 result. The side that would overflow
                // its bound is the one recomputed.
                if (heightCauseWidth > height) {
                    width = Math.round(widthCauseHeight).toDouble()
                } else {
                    height = Math.round(heightCauseWidth).toDouble()
                }
            }

            val targetWidth = width.toFloat()
            val targetHeight = height.toFloat()

            Dimensions.check("width", targetWidth)
            Dimensions.check("height", targetHeight)

            val decodeOptions = BitmapFactory.Options().apply {
                val decodeWidth = targetWidth.toInt()
                val decodeHeight = targetHeight.toInt()

                // The sample size doubles while both halved sides still divide to at least the
                // target. For 4000x3000 to 1000x750 the halves are 2000x1500: size 1 passes, size
                // 2 passes (1000, 750), and size 4 fails (500, 375), so inSampleSize is 4, giving
                // a 1000x750 decode.
                var sampleSize = 1
                if (options.outHeight > decodeHeight || options.outWidth > decodeWidth) {
                    val halfHeight = options.outHeight / 2
                    val halfWidth = options.outWidth / 2

                    while ((halfHeight / sampleSize) >= decodeHeight &&
                        (halfWidth / sampleSize) >= decodeWidth) {
                        sampleSize *= 2
                    }
                }
                inSampleSize = sampleSize
            }

            // A failed full decode falls back to the original path instead of throwing.
            val tmpBitmap = BitmapFactory.decodeFile(path, decodeOptions)
            if (tmpBitmap == null) {
                return path
            }

            // The subsampled bitmap is only close to the target, so the exact width and height are
            // passed on for a final scale.
            resizedFile = saveScaledBitmap(
                tmpBitmap,
                width,
                height,
                imageQuality,
                imageName
            )
        } catch (e: IOException) {
            // IOException from saving is rethrown unchecked, so callers see a RuntimeException.
            throw RuntimeException(e)
        }

        // Preserve EXIF data for the resized image
        try {
            // EXIF is read from the source path and copied onto the new file after it is fully
            // written; any failure here only logs, and the resized path is still returned.
            val originalExif = ExifAttributes(path)
            val resizedExif = ExifAttributes(resizedFile.path)

            ExifCopier.copyExif(originalExif, resizedExif)
        } catch (e: Exception) {
            // If EXIF preservation fails, log the error but don't fail the resize operation
            Log.e("ImageResizer", "Error preserving Exif data on selected image: $e")
        }

        return resizedFile.path
    }

    /**
     * Save the file
     *
     * @param bitmap bitmap object
     * @param width width of the scaled image
     * @param height height of the scaled image
     * @param imageQuality image quality
     * @param imageName name of the source image
     *
     * @return file on file system
     */
    @Throws(IOException::class)
    fun saveScaledBitmap(
        bitmap: Bitmap,
        width: Double,
        height: Double,
        imageQuality: Int,
        imageName: String
    ): File {
        val resizedBitmap = Bitmap.createScaledBitmap(
            bitmap,
            width.toInt(),
            height.toInt(),
            false
        )

        // The output name depends only on the source file name, so resizing another file with the
        // same name overwrites the earlier cached result.
        val scaledName = "/scaled_$imageName"
        val outputStream = ByteArrayOutputStream()

        // Bitmaps with alpha are kept as PNG to preserve transparency; PNG is lossless, so
        // imageQuality has no effect on that path.
        val compressFormat = if (resizedBitmap.hasAlpha()) {
            Log.d("ImageResizer", "image_picker: compressing is not supported for type PNG. Returning the image with original quality")
            Bitmap.CompressFormat.PNG
        } else {
            Bitmap.CompressFormat.JPEG
        }

        resizedBitmap.compress(compressFormat, imageQuality, outputStream)

        val file = File(context!!.cacheDir, scaledName)
        val parentPath = file.parentFile!!
        if (!parentPath.exists()) {
            parentPath.mkdirs()
        }

        // The whole compressed image is held in memory first and then written in one call; use
        // closes the file stream even when the write throws.
        FileOutputStream(file).use { it.write(outputStream.toByteArray()) }

        return file
    }

    /**
     *
     * Saves a file into the device's public media/downloads storage using the Scoped Storage API on
     * Android 10 and newer, or the shared storage folders on Android 9 and below.
     *
     * Returns a [String] uri on success or file absolute path, throws [PlatformException] when the
     * storage permission is missing.
     */
    fun saveToGallery(
        request: SaveRequest,
        mediaType: MediaType
    ): String {
        val applicationContext = context!!

        val fileName = FileUtils
            .fileName(request)

        // A blank MIME type falls back to the generic binary type, both for MediaStore and for the
        // media scan.
        val mimeType = request.mimeType.takeUnless { it.isBlank() }
            ?: "application/octet-stream"

        // Whitespace-only folders count as absent, so the file lands directly in the media type's
        // root folder.
        val nestedFolder = request.folder
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { FileUtils.normalizeFolder(it) }

        val originalPath = request.path

        val bytes = request.bytes

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped Storage API for Android >= 10
                val contentResolver = applicationContext.contentResolver


                // RELATIVE_PATH places the file under the media type's directory, adding the
                // nested folder when one was given.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)

                    val relativePath = mediaType.directory()

                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        if (nestedFolder != null) "$relativePath/$nestedFolder"
                        else relativePath)
                    // The row is inserted as pending, so other apps do not see a half-written file
                    // until the flag is cleared below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val contentUri = when (mediaType) {
                    MediaType.IMAGES    -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    MediaType.VIDEOS    -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    MediaType.DOWNLOADS -> DownloadsUri
                        .contentUri()
                }

                // A null URI from insert means no row was created, so there is nothing to clean up
                // before throwing.
                val outUri = contentResolver.insert(contentUri, values)
                    ?: throw IllegalStateException("MediaStore insert failed")

                try {
                    // A source path wins over the in-memory bytes; when both are null the
                    // IllegalArgumentException is thrown inside the try, so the inserted row is
                    // still deleted.
                    contentResolver.openOutputStream(outUri)?.use { out ->
                        if (originalPath != null) {
                            FileInputStream(originalPath).use { input ->
                                input.copyTo(out)
                            }
                        } else {
                            ByteArrayInputStream(bytes
                                ?: throw IllegalArgumentException("bytes is null"))
                                .use { input ->
                                    input.copyTo(out)
                                }
                        }
                    } ?: throw IllegalStateException("Unable to open output stream")
                } catch (exception: Exception) {
                    // Removes the pending row so a failed copy leaves no empty entry behind, then
                    // rethrows the original exception unchanged.
                    contentResolver.delete(outUri, null, null)

                    throw exception
                }

                // Clearing first sends an update that touches only IS_PENDING, which publishes the
                // finished file.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(outUri, values, null, null)

                return outUri.toString()
            } else {
                val externalStorageDirectory = mediaType.directory()

                // Below Android 10, writing outside app storage needs this runtime permission; it
                // is checked before any folder or file is created.
                val hasWritePermission = applicationContext.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasWritePermission) {
                    throw PlatformException(
                        "PermissionDenied",
                        "WRITE_EXTERNAL_STORAGE must be granted to write to shared storage on Android 9 and below",
                        null
                    )
                }
                val destinationDirectory = Environment.getExternalStoragePublicDirectory(externalStorageDirectory).let {
                    if (nestedFolder != null) {
                        FileUtils.childFile(it, nestedFolder)
                    } else {
                        it
                    }
                }

                // mkdirs returns false on failure, which is turned into an exception instead of
                // failing later on the write.
                if (!destinationDirectory.exists()) {
                    val directoryCreated = destinationDirectory.mkdirs()

                    if (!directoryCreated) {
                        throw IllegalStateException("Unable to create the target folder")
                    }
                }

                val fileObject = FileUtils.childFile(destinationDirectory, fileName).let { fileObj ->
                    if (!fileObj.exists()) {
                        fileObj
                    } else {
                        // The name is split at its first dot, so "a.tar.gz" gives "a" and
                        // ".tar.gz"; a name starting with a dot such as ".nomedia" keeps no
                        // extension and becomes ".nomedia (1)".
                        val extension = fileName.indexOf('.').takeIf { it > 0 }?.let { fileName.substring(startIndex = it) } ?: ""
                        val nameWithoutExtension = fileName.indexOf('.').takeIf { it > 0 }?.let { fileName.substring(0, it) } ?: fileName

                        var counter = 1
                        var finalFile = fileObj

                        // Tries "photo (1).jpg", then "photo (2).jpg" and so on until a free name
                        // is found, so an existing file is never overwritten.
                        while (finalFile.exists()) {
                            finalFile = FileUtils.childFile(
                                destinationDirectory,
                                nameWithoutExtension + " ($counter)" + extension
                            )
                            counter++
                        }

                        finalFile
                    }
                }

                FileOutputStream(fileObject).use { outputStream ->
                    if (originalPath != null) {
                        FileInputStream(originalPath).use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    } else {
                        ByteArrayInputStream(bytes
                            ?: throw IllegalArgumentException("bytes is null")).use { inputStream ->
                                inputStream.copyTo(outputStream)
                        }
                    }
                }

                // Scanning registers the new file with the media store so galleries list it; no
                // callback is passed, so the path is returned without waiting for the scan.
                MediaScannerConnection.scanFile(
                    applicationContext,
                    arrayOf(fileObject.absolutePath),
                    arrayOf(mimeType),
                    null
                )

                return fileObject.absolutePath
            }
    }

    fun saveMedia(request: SaveRequest): String {
        val mimeType = request.mimeType

        val mediaType = when {
            mimeType.startsWith("image/") -> {
                MediaType.IMAGES
            }
            mimeType.startsWith("video/") -> {
                MediaType.VIDEOS
            }
            else -> {
                throw PlatformException(
                    "InvalidMimeType",
                    "saveToGallery only accepts image/* or video/* mime types, got '$mimeType'",
                    null
                )
            }
        }

        return saveToGallery(
            request = request,
            mediaType = mediaType
        )
    }
}
