// Stand-in for Firebase Realtime Database (com.google.firebase.database): a small in-memory tree shared in the process.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.util.TreeMap

private val gson = Gson()

class FirebaseDatabase private constructor() {
    // Nested maps sorted by key; leaves are strings, numbers and booleans. Objects are stored as their Gson form.
    private var tree: Any? = null
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    internal fun set(path: List<String>, value: Any?) {
        tree = put(tree, path, value?.let { plain(gson.toJsonTree(it)) })
        // Listeners at, above or below the changed node.
        for ((at, listener) in listeners) {
            val n = minOf(at.size, path.size)
            if (at.subList(0, n) == path.subList(0, n)) tell(at, listener)
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        tell(path, listener)
    }

    private fun plain(json: JsonElement): Any? = when {
        json.isJsonObject -> TreeMap<String, Any?>().apply { for ((k, v) in json.asJsonObject.entrySet()) plain(v)?.let { put(k, it) } }.ifEmpty { null }
        // Array elements become string keys in a TreeMap, so "10" sorts before "2"; Firebase
        // orders integer keys numerically.
        json.isJsonArray -> TreeMap<String, Any?>().apply { json.asJsonArray.forEachIndexed { i, v -> plain(v)?.let { put(i.toString(), it) } } }.ifEmpty { null }
        json.isJsonNull -> null
        json.asJsonPrimitive.isNumber -> json.asNumber
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        else -> json.asString
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = node as? TreeMap<String, Any?> ?: TreeMap()
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun tell(path: List<String>, listener: ValueEventListener) {
        var node = tree
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        val snapshot = DataSnapshot(copy(node))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun copy(node: Any?): Any? = if (node is Map<*, *>) node.mapValues { copy(it.value) } else node

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /**
     * Returns nothing, unlike Firebase's setValue, which returns a Task that completes on the
     * server write.
     */
    fun setValue(value: Any?) = database.set(path, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    /**
     * Never called in this stub; Firebase calls it when a listener loses permission.
     */
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(private val value: Any?) {
    val childrenCount: Long
        get() = ((value as? Map<*, *>)?.size ?: 0).toLong()

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.values?.map { DataSnapshot(it) } ?: emptyList()

    /**
     * Converts through Gson, not Firebase's own class mapper, so naming and type rules follow
     * Gson.
     */
    fun <T> getValue(valueType: Class<T>): T? = value?.let { gson.fromJson(gson.toJsonTree(it), valueType) }
}

class DatabaseError private constructor()
