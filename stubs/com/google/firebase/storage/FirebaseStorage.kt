// Stand-in for Cloud Storage for Firebase (see README): the buckets are folders on this machine.
// The system property firebase.storage.dir names the folder that holds them (by default a folder
// beside the app's own files); gs://BUCKET/PATH is the file BUCKET/PATH below it, and the default
// bucket is the app's google_storage_bucket string. A file's custom metadata is read from the
// properties file NAME.metadata beside it.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.Properties

class FirebaseStorage internal constructor(private val context: Context) {
    internal val root: File
        get() = File(System.getProperty("firebase.storage.dir") ?: File(context.filesDir.parentFile, "firebase-storage").path)

    val reference: StorageReference
        get() {
            val id = context.resources.getIdentifier("google_storage_bucket", "string", context.packageName)
            return StorageReference(this, context.getString(id), "")
        }

    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        require(fullUrl.startsWith("gs://")) { "The storage Uri could not be parsed." }
        val bucketAndPath = fullUrl.removePrefix("gs://")
        return StorageReference(this, bucketAndPath.substringBefore('/'), bucketAndPath.substringAfter('/', ""))
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage = FirebaseApp.getInstance().storage
    }
}

class StorageException(message: String) : Exception(message)

class StorageMetadata internal constructor(val sizeBytes: Long, private val custom: Properties) {
    fun getCustomMetadata(key: String): String? = custom.getProperty(key)
}

class ListResult internal constructor(val items: List<StorageReference>)

class StorageReference internal constructor(private val storage: FirebaseStorage, private val bucket: String, path: String) {
    /** Object names are slash-separated; empty segments (as in "a//b") are dropped, as Firebase drops them. */
    private val path = path.split('/').filter { it.isNotEmpty() }.joinToString("/")

    val name: String
        get() = path.substringAfterLast('/')

    private val file: File
        get() = File(File(storage.root, bucket), path)

    fun child(pathString: String) = StorageReference(storage, bucket, "$path/$pathString")

    private fun <T> ofObject(result: (File) -> T): Task<T> = if (file.isFile) Tasks.forResult(result(file))
        else Tasks.forException(StorageException("Object does not exist at location."))

    val metadata: Task<StorageMetadata>
        get() = ofObject { f ->
            val custom = Properties()
            File(f.path + ".metadata").takeIf { it.isFile }?.reader()?.use { custom.load(it) }
            StorageMetadata(f.length(), custom)
        }

    val downloadUrl: Task<Uri>
        get() = ofObject { Uri.fromFile(it) }

    fun getFile(destinationFile: File): Task<Long> = ofObject { it.copyTo(destinationFile, overwrite = true).length() }

    fun listAll(): Task<ListResult> {
        val files = file.listFiles { f -> f.isFile && !f.name.endsWith(".metadata") }.orEmpty()
        return Tasks.forResult(ListResult(files.sortedBy { it.name }.map { child(it.name) }))
    }
}
