package ba.maktaba.piktus.ALL_AUDIO_CHAPTERS

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import ba.maktaba.piktus.R
import ba.maktaba.piktus.UTILITY.MainUtility
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import org.greenrobot.eventbus.EventBus
import java.io.File
import kotlin.math.log10
import kotlin.math.pow

/**
 * One row per chapter title; the chapter number is the position plus one and names the file
 * number.mp3.
 */
@Suppress("NAME_SHADOWING")
class CustomAdapter(
    context_: Context, private val chapters_: List<String>, private val bookData_: BookData, private val openBookOffline_: Boolean
):ArrayAdapter<String>(context_, R.layout.all_chapters_list_items, chapters_)
{

    /**
     * Example: 1536 bytes gives one digit group, so 1.5KB; zero or negative sizes give 0B.
     * Formatting follows the default locale.
     */
    fun getReadableFileSize(sizeInBytes_: Long): String {
        if (sizeInBytes_ <= 0) return "0B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(sizeInBytes_.toDouble()) / log10(1024.0)).toInt()
        return String.format("%.1f%s", sizeInBytes_ / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
    }

    override fun getView(position_: Int, convertView_: View?, parent_: ViewGroup): View
    {
        //inflate the view
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // convertView_ is not reused, so every row starts with all buttons visible and only hiding
        // is needed.
        val view = layoutInflater.inflate(R.layout.all_chapters_list_items,parent_,false)

        //Variables
        val tvBookTitle = view.findViewById<TextView>(R.id.textViewBookName)
        val tvBookSize = view.findViewById<TextView>(R.id.textViewBookSize)
        val ivUsPlay = view.findViewById<ImageView>(R.id.imageViewAsBtnPlay)
        val ivUsDownload = view.findViewById<ImageView>(R.id.imageViewAsBtnDownload)
        val ivUsDelete = view.findViewById<ImageView>(R.id.imageViewAsBtnDelete)
        val chapterTitle: String? = chapters_[position_]
        val chapterNumber: Int =  position_ + 1

        //initiate
        tvBookTitle.text = chapterTitle
        val bookName = bookData_.title.replace(" ", "_")//making ready for downloading
        val mainPath: String = MainUtility().audioBooksMainPath(context) +  bookName + "/"//main path
        val filePath: String = "$mainPath$chapterNumber.mp3"//create file path
        val audioChapterIsDownloaded: Boolean = File(filePath).exists()//check if downloaded already or not

        //-----------------------------------------------------------------------------------------------
        //- if this current chapter is not yet downloaded, get the chapter details from firebase storage

        if (!audioChapterIsDownloaded)
        {
            //nothing to delete when the file is not downloaded
            ivUsDelete.visibility = View.GONE

            //querying chapter details from Firebase Storage
            val audioChapterFileRef = Firebase.storage.reference.child("maktaba/sauti-app/${bookData_.title}/audio/${chapterNumber}.mp3")
            // The remote path uses the raw title, while the local folder replaces spaces with
            // underscores.
            audioChapterFileRef.metadata
                .addOnSuccessListener { chapterFileAudioMetadata ->

                    //Getting file size for each chapter
                    tvBookSize.text = getReadableFileSize(chapterFileAudioMetadata.sizeBytes)//get the chapter size here from Firebase Storage

                    //get the chapter name from Firebase Storage and add it to this title
                    val audioChapterTitle = chapterFileAudioMetadata.getCustomMetadata("title")
                    if (audioChapterTitle != null) {//if chapter title does exist then assign it to the top title for chapter
                        tvBookTitle.text = "$chapterTitle - $audioChapterTitle"//get the title here
                    }


                }.addOnFailureListener { tvBookSize.text = "" }


        }


        //------------------------------------------------------------------------------------------------
        //-Providing file sizes for each chapter y putting in a listview
        if (audioChapterIsDownloaded) {

            // Downloaded rows hide download, others hide delete; play stays visible either way.
            ivUsDownload.visibility = View.GONE

            //get readable size of the audio book from phone internal memory
            val size: Long = File(filePath).length()
            tvBookSize.text = "${getReadableFileSize(size)} - (Downloaded)"

        }


        //BTN play button, play it when available

        ivUsPlay.setOnClickListener{

            // Offline, the file is checked again at tap time, since it may have been deleted after
            // the row was drawn.
            if(openBookOffline_)//if it happens that a book is opened offline
            {
                val isExists: Boolean = File(filePath).exists()

                if (isExists)
                    // Sends the chapter folder and number, not the full file path.
                    EventBus.getDefault().post(AllAudioChapters.playAudioFromOffline(File(filePath).parentFile.absolutePath, chapterNumber.toLong()))
                else
                    Toast.makeText(context, "Pakua kwanza sura hii", Toast.LENGTH_SHORT).show()

            }
            else{
                //if it happens that a book is opened online
                val chapterNumberString = chapterNumber.toString()//make it ready for sending 2 another class
                EventBus.getDefault().post(AllAudioChapters.playAudioOnline(chapterNumberString))
            }

        }

        //Download Book Chapter
        ivUsDownload.setOnClickListener{
            // Hidden at once against a second tap; a redraw before the file exists shows it again.
            ivUsDownload.visibility = View.GONE
            EventBus.getDefault().post(AllAudioChapters.downloadChapterFromServer(bookName, "${chapterNumber}"))//making our chapter number ready for sending to server
        }


        //Deleting a book chapter
        ivUsDelete.setOnClickListener{

            AlertDialog.Builder(context).setTitle("Uhakiki").setMessage("Una uhakika unataka kuondoa sura ya $chapterNumber?")
                .setPositiveButton("Ndio") { _, _ ->
                    File(filePath).delete()
                    // Redraws the rows so the deleted chapter gets its download button back.
                    notifyDataSetChanged()
                }
                .create().show()

        }


        return view

    }

}
