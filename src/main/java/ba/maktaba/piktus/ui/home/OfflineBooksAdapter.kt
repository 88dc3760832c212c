/*
 * Shows a fixed array of saved books as plain one-line rows. Each bind sets the row's text to the
 * book's name and attaches a click listener that passes the whole BookAndPath, path included, back
 * to the caller.
 */
package ba.maktaba.piktus.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the books saved on the device by name, one row each; a tapped row goes to onBookClicked.
 */
class OfflineBooksAdapter(private val books: Array<BookAndPath>, private val onBookClicked: (BookAndPath) -> Unit) :
    RecyclerView.Adapter<OfflineBooksAdapter.BookViewHolder>() {

    class BookViewHolder(val bookName: TextView) : RecyclerView.ViewHolder(bookName)

    /**
     * The cast holds because the platform's simple_list_item_1 root is itself a TextView; a layout
     * with any other root would fail here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BookViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = books[position]
        holder.bookName.text = book.name
        holder.itemView.setOnClickListener { onBookClicked(book) }
    }

    override fun getItemCount() = books.size
}
