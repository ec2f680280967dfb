/*
 * Turns a SaveRequest into a file name and tidies folder strings into relative paths.
 */
package gallery

import java.io.File

object FileUtils {

    /**
     * The request's name where it isn't blank, else the last segment of its path.
     */
    fun fileName(request: SaveRequest): String {
        // A blank name falls through to the path. A path such as "/" has an empty last segment, so
        // it also falls through to the throw.
        return request.name?.takeUnless { it.isBlank() }
            ?: request.path?.let { File(it).name }?.takeUnless { it.isEmpty() }
            ?: throw IllegalArgumentException("name is null")
    }

    /**
     * Drops the slashes at both ends and folds repeated ones: "/Trips//2026/" gives "Trips/2026".
     */
    fun normalizeFolder(folder: String): String {
        // An empty string or one made only of slashes gives "".
        return folder.split("/").filter { it.isNotEmpty() }.joinToString("/")
    }

    fun childFile(dir: File, name: String): File {
        return File(dir, name)
    }
}
