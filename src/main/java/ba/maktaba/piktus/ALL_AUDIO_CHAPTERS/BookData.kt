/*
 * Holds one book's details; its title builds local and cloud chapter paths.
 */
package ba.maktaba.piktus.ALL_AUDIO_CHAPTERS

data class BookData(
    val author: String,
    val book_cover_image_url: String,
    val description: String,
    val latest_uploaded_chapter: Long,
    val title: String,
)
