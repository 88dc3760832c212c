package ba.maktaba.piktus.ui.home

/**
 * An e-book of the maktaba-books collection. An empty book_download_url means there is nothing to
 * download.
 */
data class Book(
    val title: String,
    val author: String,
    val description: String,
    val book_cover_image_url: String,
    val book_download_url: String,
    val is_this_book_free: Boolean,
)

/**
 * A book saved on the device: the name shown and the file or folder that holds it.
 */
data class BookAndPath(val name: String, val path: String)
