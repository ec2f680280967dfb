package gallery

/**
 * What a caller asks to save: the file at [path], or [bytes] when path is null, under [name] in
 * the subfolder [folder] (null or blank for none).
 */
class SaveRequest(
    val path: String? = null,
    val bytes: ByteArray? = null,
    val name: String? = null,
    val mimeType: String,
    val folder: String? = null
)
