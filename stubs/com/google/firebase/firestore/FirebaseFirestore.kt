// Stand-in for Cloud Firestore (see README): a small document database kept in memory for the
// process. Numbers compare as numbers and strings as strings; a document without a field matches
// no filter or order on it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseFirestore internal constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun documents(path: String) = synchronized(this) { collections.getOrPut(path) { LinkedHashMap() } }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseApp.getInstance().firestore
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(field: String, test: (Int) -> Boolean, value: Any?) = Query(db, path,
        filters + { doc: Map<String, Any?> -> compare(doc[field], value)?.let(test) ?: false }, order, limit)

    fun whereEqualTo(field: String, value: Any?) = where(field, { it == 0 }, value)

    fun whereLessThan(field: String, value: Any) = where(field, { it < 0 }, value)

    fun whereGreaterThan(field: String, value: Any) = where(field, { it > 0 }, value)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, path, filters + { doc: Map<String, Any?> -> doc.containsKey(field) }, field to direction, limit)

    /** Starts at the documents whose ordered field is at or past [fieldValues]' first value. */
    fun startAt(vararg fieldValues: Any?) = bound(fieldValues.firstOrNull()) { it >= 0 }

    /** Ends at the documents whose ordered field is at or before [fieldValues]' first value. */
    fun endAt(vararg fieldValues: Any?) = bound(fieldValues.firstOrNull()) { it <= 0 }

    /** A filter on the ordered field, the test read in the order's direction. */
    private fun bound(value: Any?, test: (Int) -> Boolean): Query {
        val (field, direction) = order ?: throw IllegalArgumentException("Too many arguments provided to a bound: no orderBy")
        val sign = if (direction == Direction.ASCENDING) 1 else -1
        return where(field, { test(it * sign) }, value)
    }

    fun limit(limit: Long) = Query(db, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> {
        val all = synchronized(db) { db.documents(path).entries.map { QueryDocumentSnapshot(it.key, HashMap(it.value)) } }
        var found = all.filter { doc -> filters.all { it(doc.data) } }
        order?.let { (field, direction) ->
            found = found.sortedWith { a, b -> compare(a.data[field], b.data[field]) ?: 0 }
            if (direction == Direction.DESCENDING) found = found.reversed()
        }
        return Tasks.forResult(QuerySnapshot(limit?.let { found.take(it.toInt()) } ?: found))
    }

    internal companion object {
        /** Orders two field values of the same kind; null when they can't be compared. */
        fun compare(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            a == null && b == null -> 0
            else -> if (a != null && a == b) 0 else null
        }

        /** Firestore keeps every whole number as a Long and every other number as a Double. */
        fun stored(data: Map<String, Any?>): Map<String, Any?> = data.mapValues { (_, v) ->
            when (v) {
                is Int, is Short, is Byte -> (v as Number).toLong()
                is Float -> v.toDouble()
                else -> v
            }
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, path, documentPath)

    fun add(data: Any): Task<DocumentReference> {
        @Suppress("UNCHECKED_CAST")
        val fields = stored(data as Map<String, Any?>)
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        synchronized(db) { db.documents(path)[id] = fields }
        return Tasks.forResult(document(id))
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String, val id: String) {
    fun update(data: Map<String, Any?>): Task<Void> = synchronized(db) {
        val documents = db.documents(path)
        val old = documents[id] ?: return Tasks.forException(
            FirebaseFirestoreException("NOT_FOUND: No document to update: $path/$id"))
        documents[id] = old + Query.stored(data)
        Tasks.forResult(null)
    }
}

class QueryDocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>
        get() = fields as Map<String, Any>
}

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val isEmpty: Boolean
        get() = documents.isEmpty()

    override fun iterator() = documents.iterator()
}
