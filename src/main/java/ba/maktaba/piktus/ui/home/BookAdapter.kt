package ba.maktaba.piktus.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ba.maktaba.piktus.R

/**
 * Shows the online e-books as cards of books_layout_design; a tapped card goes to onBookClicked.
 */
class BookAdapter(private val books: MutableList<Book>, private val onBookClicked: (Book) -> Unit) :
    RecyclerView.Adapter<BookAdapter.BookViewHolder>() {

    class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bookName: TextView = view.findViewById(R.id.book_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BookViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.books_layout_design, parent, false))

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = books[position]
        holder.bookName.text = book.title
        holder.itemView.setOnClickListener { onBookClicked(book) }
    }

    override fun getItemCount() = books.size

    /** Appends a book of the next page to the end of the list. */
    fun insertNewBook(book: Book) {
        books.add(book)
        notifyItemInserted(books.size - 1)
    }
}
