package app.belvovia.inputmethod.stub

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's clipboard sync node: a TCP server on 127.0.0.1 that pairs with another
 * phone by a numeric code and exchanges the clipboard history kept in `userDir` (the store that
 * `clipboard` serves), one line of JSON per message. The app's node is [current]; a test plays
 * the other phone with a second node of this class started on its own `userDir`.
 */
class SyncNode(private val userDir: String, val name: String, private val model: String, private val limit: Int, port: Int = DEFAULT_PORT) {

    private class Peer(val id: String, var name: String, var address: String, val acked: MutableSet<String>, var status: String = "connected", var lastSeen: Long = 0L)
    private class Nearby(val id: String, val name: String, val model: String, val address: String)

    val id: String = deviceId(userDir)
    private val server = bind(port)
    val port: Int get() = server.localPort
    private val events = LinkedBlockingQueue<String>()
    private val peers = LinkedHashMap<String, Peer>()
    private val nearby = LinkedHashMap<String, Nearby>()
    private var code: String? = null
    @Volatile private var running = true

    init {
        loadPeers()
        thread(name = "belvovia-sync-server", isDaemon = true) { serve() }
    }

    fun info(): String = JSONObject().put("id", id).put("port", port).toString()

    fun poll(timeoutMillis: Int): String? = events.poll(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)

    fun stop() {
        running = false
        runCatching { server.close() }
    }

    @Synchronized fun beginPairing(): String = (100_000 + random.nextInt(900_000)).toString().also { code = it }

    @Synchronized fun cancelPairing() { code = null }

    /** Connects to "host:port" (or "host" on the default port) and offers [code]. */
    fun join(address: String, code: String): Boolean {
        val target = parse(address) ?: return false
        thread(name = "belvovia-sync-join", isDaemon = true) {
            val reply = send(target, JSONObject().put("type", "hello").put("id", id).put("name", name).put("model", model)
                .put("port", port).put("code", code))
            if (reply?.optString("type") == "welcome") {
                synchronized(this) {
                    peers[reply.getString("id")] = Peer(reply.getString("id"), reply.optString("name"), "${target.first}:${target.second}", HashSet(), lastSeen = now())
                    savePeers()
                }
                emit(JSONObject().put("type", "paired").put("name", reply.optString("name")))
            } else {
                emit(JSONObject().put("type", "pair_failed"))
            }
        }
        return true
    }

    @Synchronized fun devices(): String = JSONObject()
        .put("peers", JSONArray(peers.values.map { JSONObject().put("id", it.id).put("name", it.name).put("status", it.status).put("last_seen", it.lastSeen) }))
        .put("nearby", JSONArray(nearby.values.map { JSONObject().put("id", it.id).put("name", it.name).put("model", it.model).put("address", it.address) }))
        .toString()

    fun unpair(deviceId: String) {
        val peer = synchronized(this) { peers.remove(deviceId)?.also { savePeers() } } ?: return
        thread(name = "belvovia-sync-unpair", isDaemon = true) { parse(peer.address)?.let { send(it, JSONObject().put("type", "unpair").put("id", id)) } }
    }

    fun found(deviceId: String, name: String, model: String, address: String) {
        if (deviceId == id) return
        synchronized(this) {
            nearby[deviceId] = Nearby(deviceId, name, model, address)
            peers[deviceId]?.let { it.address = address; it.status = "connected"; it.lastSeen = now(); savePeers() }
        }
        emit(JSONObject().put("type", "nearby"))
    }

    fun gone(deviceId: String) {
        synchronized(this) {
            nearby.remove(deviceId)
            peers[deviceId]?.let { it.status = "unreachable"; it.lastSeen = now() }
        }
        emit(JSONObject().put("type", "nearby"))
    }

    /** Sends each peer the history texts it has not acknowledged yet; with nothing new, nothing happens. */
    fun changed() {
        val texts = history()
        val due = synchronized(this) { peers.values.map { it to texts.filter { t -> hash(t) !in it.acked } }.filter { it.second.isNotEmpty() } }
        for ((peer, items) in due) thread(name = "belvovia-sync-push", isDaemon = true) { push(peer, items) }
    }

    private fun push(peer: Peer, items: List<String>) {
        val target = parse(peer.address) ?: return
        val started = System.nanoTime()
        emit(JSONObject().put("type", "started"))
        val bytes = items.sumOf { it.toByteArray().size }
        val reply = send(target, JSONObject().put("type", "clips").put("id", id).put("items", JSONArray(items.reversed())))
        synchronized(this) {
            peer.status = if (reply != null) "connected" else "unreachable"
            peer.lastSeen = now()
            if (reply?.optString("type") == "ok") peer.acked += items.map(::hash)
            savePeers()
        }
        if (reply?.optString("type") != "ok") return emit(JSONObject().put("type", "failed"))
        emit(JSONObject().put("type", "progress").put("speed", speed(bytes, started)))
        emit(JSONObject().put("type", "finished").put("text", JSONObject.NULL))
    }

    // ----- Serving -----

    private fun serve() {
        while (running) {
            val socket = runCatching { server.accept() }.getOrNull() ?: continue
            thread(name = "belvovia-sync-peer", isDaemon = true) {
                socket.use { s ->
                    val line = s.getInputStream().bufferedReader().readLine() ?: return@use
                    val reply = runCatching { answer(JSONObject(line), s) }.getOrNull() ?: JSONObject().put("type", "error")
                    s.getOutputStream().write((reply.toString() + "\n").toByteArray())
                }
            }
        }
    }

    private fun answer(message: JSONObject, socket: Socket): JSONObject = when (message.optString("type")) {
        "hello" -> {
            val accepted = synchronized(this) {
                val ok = code != null && message.optString("code") == code
                if (ok) {
                    code = null
                    val address = "${socket.inetAddress.hostAddress}:${message.optInt("port")}"
                    peers[message.getString("id")] = Peer(message.getString("id"), message.optString("name"), address, HashSet(), lastSeen = now())
                    savePeers()
                }
                ok
            }
            if (accepted) {
                emit(JSONObject().put("type", "paired").put("name", message.optString("name")))
                JSONObject().put("type", "welcome").put("id", id).put("name", name)
            } else {
                emit(JSONObject().put("type", "pair_failed"))
                JSONObject().put("type", "denied")
            }
        }
        "clips" -> receive(message)
        "unpair" -> {
            synchronized(this) { peers.remove(message.optString("id"))?.let { savePeers() } }
            emit(JSONObject().put("type", "nearby"))
            JSONObject().put("type", "ok")
        }
        else -> JSONObject().put("type", "error")
    }

    /** Items from a paired peer go into this phone's history; the newest goes on its clipboard. */
    private fun receive(message: JSONObject): JSONObject {
        val peer = synchronized(this) { peers[message.optString("id")] } ?: return JSONObject().put("type", "denied")
        val started = System.nanoTime()
        val items = message.getJSONArray("items").let { a -> (0 until a.length()).map(a::getString) }
        val known = history().toSet()
        val fresh = items.filter { it !in known }
        synchronized(this) {
            peer.acked += items.map(::hash)
            peer.status = "connected"
            peer.lastSeen = now()
            savePeers()
        }
        if (fresh.isNotEmpty()) {
            emit(JSONObject().put("type", "started"))
            fresh.forEach { ClipboardFile.add(userDir, it, limit) }
            emit(JSONObject().put("type", "progress").put("speed", speed(fresh.sumOf { it.toByteArray().size }, started)))
            emit(JSONObject().put("type", "finished").put("text", fresh.last()))
        }
        return JSONObject().put("type", "ok")
    }

    // ----- Helpers -----

    private fun history(): List<String> {
        val a = JSONArray(ClipboardFile.handle(userDir, """{"op":"list"}""", limit))
        return (0 until a.length()).map { a.getJSONObject(it).optString("text") }.filter { it.isNotEmpty() }
    }

    private fun send(target: Pair<String, Int>, message: JSONObject): JSONObject? = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress(target.first, target.second), TIMEOUT_MS)
            s.soTimeout = TIMEOUT_MS
            s.getOutputStream().write((message.toString() + "\n").toByteArray())
            JSONObject(s.getInputStream().bufferedReader().readLine())
        }
    }.getOrNull()

    private fun emit(event: JSONObject) { events.put(event.toString()) }

    private fun peersFile() = File(userDir, "sync-peers.json")

    private fun savePeers() = Files.write(peersFile(), JSONArray(peers.values.map {
        JSONObject().put("id", it.id).put("name", it.name).put("address", it.address).put("acked", JSONArray(it.acked.toList()))
    }).toString())

    private fun loadPeers() {
        val a = Files.array(peersFile())
        for (o in (0 until a.length()).map(a::getJSONObject)) {
            val acked = o.optJSONArray("acked")?.let { x -> (0 until x.length()).map(x::getString) }.orEmpty()
            peers[o.getString("id")] = Peer(o.getString("id"), o.optString("name"), o.optString("address"), acked.toHashSet(), status = "unreachable")
        }
    }

    companion object {
        const val DEFAULT_PORT = 47_219
        private const val TIMEOUT_MS = 3_000
        private val random = SecureRandom()

        /** The app's own node, behind the `clipboardSync*` calls. */
        @Volatile var current: SyncNode? = null

        private fun now() = System.currentTimeMillis()

        private fun speed(bytes: Int, startedNanos: Long): Long =
            bytes * 1_000_000_000L / (System.nanoTime() - startedNanos).coerceAtLeast(1)

        private fun hash(text: String) = Integer.toHexString(text.hashCode()) + ":" + text.length

        /** The default port when it is free, else any free one, on 127.0.0.1. */
        private fun bind(port: Int): ServerSocket = runCatching {
            ServerSocket().apply { reuseAddress = false; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
        }.getOrElse { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }

        fun parse(address: String): Pair<String, Int>? {
            val trimmed = address.trim()
            if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return null
            val host = trimmed.substringBeforeLast(':', trimmed)
            val port = if (':' in trimmed) trimmed.substringAfterLast(':').toIntOrNull() ?: return null else DEFAULT_PORT
            if (port !in 1..65535 || !Regex("[A-Za-z0-9.\\-]+").matches(host)) return null
            return host to port
        }

        /** The persistent random id of this phone, made on first use. */
        fun deviceId(userDir: String): String = synchronized(Files.LOCK) {
            val file = File(userDir, "sync-id")
            Files.read(file)?.trim()?.takeIf { it.isNotEmpty() } ?: ByteArray(8).also(random::nextBytes)
                .joinToString("") { "%02x".format(it) }.also { Files.write(file, it) }
        }

        fun defaultName(userDir: String, chinese: Boolean): String {
            val tail = deviceId(userDir).takeLast(4)
            return if (chinese) "我的手机-$tail" else "Phone-$tail"
        }
    }
}
