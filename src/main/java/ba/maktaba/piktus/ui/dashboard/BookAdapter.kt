package ba.maktaba.piktus.ui.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ba.maktaba.piktus.ALL_AUDIO_CHAPTERS.BookData
import ba.maktaba.piktus.R
import ba.maktaba.piktus.ui.home.BookAdapter.BookViewHolder

/**
 * Shows the online audio books as cards of books_layout_design; a tapped card goes to
 * onBookClicked.
 */
class BookAdapter(private val books: MutableList<BookData>, private val onBookClicked: (BookData) -> Unit) :
    RecyclerView.Adapter<BookViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BookViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.books_layout_design, parent, false))

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = books[position]
        holder.bookName.text = book.title
        holder.itemView.setOnClickListener { onBookClicked(book) }
    }

    override fun getItemCount() = books.size

    /** Appends a book of the next page; a book that could not be read (null) is skipped. */
    fun insertNewBook(book: BookData?) {
        if (book == null) return
        books.add(book)
        notifyItemInserted(books.size - 1)
    }
}
