// Stand-in for the store server (tables, auth actions, file and temp-link serving) used when the real one
// can't be reached; tests and README's start command run it on 127.0.0.1.
package com.calbevio.store.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StoreServer(private val dataDir: File, private val filesDir: File) {

    private class Table(val columns: List<String>, val rows: MutableList<JsonObject>)

    private class Reply(val status: Int, val bytes: ByteArray, val type: String)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()
    private val tables = LinkedHashMap<String, Table>()
    private val tempLinks = HashMap<String, Pair<File, Long>>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** When true, each request is printed as "METHOD path?query -> status" (used by [main]). */
    var verbose = false

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    fun start(port: Int): StoreServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server = http
        loadTables()
        val pool = Executors.newFixedThreadPool(4)
        executor = pool
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    fun rows(table: String): List<JsonObject> =
        synchronized(lock) { tables[table]?.rows?.map { it.deepCopy() } ?: emptyList() }

    private fun loadTables() {
        val files = dataDir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: emptyArray()
        synchronized(lock) {
            tables.clear()
            for (f in files.sortedBy { it.name }) {
                val obj = JsonParser.parseString(f.readText().replace("{server}", baseUrl)).asJsonObject
                val columns = obj.getAsJsonArray("columns").map { it.asString }
                val rows = obj.getAsJsonArray("rows")?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
                tables[f.nameWithoutExtension] = Table(columns, rows)
            }
        }
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            json(500, obj("error" to (e.message ?: e.toString())))
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
        } finally {
            ex.close()
        }
        if (verbose) {
            val query = ex.requestURI.rawQuery?.let { "?$it" } ?: ""
            println("${ex.requestMethod} ${ex.requestURI.rawPath}$query -> ${reply.status}")
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath ?: "/"
        val q = parseQuery(ex.requestURI.rawQuery)
        val post = ex.requestMethod.equals("POST", ignoreCase = true)
        return when {
            // Worker requests are recognised by "workers.dev" appearing in the path on this same
            // local server, rather than by being sent to a separate workers.dev host.
            path.contains("workers.dev") -> worker(q)
            path.startsWith("/files/") -> fileReply(safeFile(decode(path.removePrefix("/files/"))))
            path.startsWith("/temp/") -> tempReply(path.removePrefix("/temp/"))
            path != "/" -> notFound()
            "table" in q || "action" in q -> when {
                q["token"] != API_TOKEN -> error(403, "Invalid token")
                "action" in q -> action(q["action"]!!)
                post -> writeTable(q, readBody(ex))
                ex.requestMethod.equals("GET", ignoreCase = true) -> readTable(q)
                else -> notFound()
            }
            post -> auth(readBody(ex))
            else -> notFound()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

    private fun readBody(ex: HttpExchange): JsonObject? = try {
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)) as? JsonObject
    } catch (e: Exception) {
        null
    }

    private fun json(status: Int, body: JsonElement) =
        Reply(status, gson.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun error(status: Int, message: String) = json(status, obj("error" to message))

    private fun notFound() = error(404, "Not found")

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) add(k, toJson(v))
    }

    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    /** A cell as text: null/missing -> "", integral numbers without ".0". */
    private fun text(e: JsonElement?): String = when {
        e == null || e.isJsonNull -> ""
        e is JsonPrimitive && e.isNumber -> {
            val d = e.asDouble
            if (d == Math.floor(d) && !d.isInfinite()) d.toLong().toString() else e.asString
        }
        e is JsonPrimitive -> e.asString
        else -> e.toString()
    }

    private fun field(body: JsonObject, key: String) = text(body.get(key)).trim()

    // ---- tables ----

    private fun action(name: String): Reply = when (name) {
        "get_all_data" -> synchronized(lock) {
            val out = JsonObject()
            for (t in CATALOG) out.add(t, JsonArray().apply { tables[t]?.rows?.forEach { add(it.deepCopy()) } })
            json(200, out)
        }
        "increment_app_download" -> increment("Downloads")
        "increment_visitor_apk" -> increment("Visiter counter for APK")
        else -> error(400, "Unknown action")
    }

    private fun increment(column: String): Reply = synchronized(lock) {
        val row = tables["Aix_Apk_Update"]?.rows?.firstOrNull() ?: return error(404, "Table not found")
        val current = row.get(column)
        val next = (text(current).trim().toLongOrNull() ?: 0L) + 1
        val keepNumber = current is JsonPrimitive && current.isNumber
        row.add(column, if (keepNumber) JsonPrimitive(next) else JsonPrimitive(next.toString()))
        json(200, obj("status" to "success", column to next))
    }

    private fun matches(row: JsonObject, col: String, value: String) =
        text(row.get(col)).trim().equals(value.trim(), ignoreCase = true)

    private fun readTable(q: Map<String, String>): Reply = synchronized(lock) {
        val table = tables[q["table"]] ?: return error(404, "Table not found")
        val col = q["col"]
        val value = q["val"]
        val filtered = col != null && value != null
        val rows = table.rows.filter { !filtered || matches(it, col!!, value!!) }
        if (q["format"] == "object") {
            val list = JsonArray().apply { rows.forEach { add(it.deepCopy()) } }
            json(200, if (filtered) obj("value" to list, "results" to list.deepCopy()) else list)
        } else {
            val list = JsonArray()
            for (row in rows) {
                list.add(JsonArray().apply {
                    for (c in table.columns) add(row.get(c)?.takeUnless { it.isJsonNull }?.deepCopy() ?: JsonPrimitive(""))
                })
            }
            json(200, list)
        }
    }

    private fun writeTable(q: Map<String, String>, body: JsonObject?): Reply = synchronized(lock) {
        val table = tables[q["table"]] ?: return error(404, "Table not found")
        if (body == null) return error(400, "Invalid JSON body")
        val col = q["col"]
        val value = q["val"]
        if (col != null && value != null) {
            val hits = table.rows.filter { matches(it, col, value) }
            if (hits.isEmpty()) return error(404, "No matching row")
            for (row in hits) for ((k, v) in body.entrySet()) if (k in table.columns) row.add(k, v.deepCopy())
            json(200, obj("status" to "success", "updated" to hits.size))
        } else {
            json(200, obj("status" to "success", "row" to insert(table, body).deepCopy()))
        }
    }

    /** Adds a row holding only the table's columns; fills a blank ID/Id/id column with the next number. Caller holds [lock]. */
    private fun insert(table: Table, values: JsonObject): JsonObject {
        val row = JsonObject()
        for (c in table.columns) row.add(c, values.get(c)?.takeUnless { it.isJsonNull }?.deepCopy() ?: JsonPrimitive(""))
        val idCol = table.columns.firstOrNull { it == "ID" || it == "Id" || it == "id" }
        if (idCol != null && text(row.get(idCol)).isBlank()) {
            val max = table.rows.mapNotNull { text(it.get(idCol)).trim().toLongOrNull() }.maxOrNull() ?: 0L
            row.addProperty(idCol, (maxOf(max, table.rows.size.toLong()) + 1).toString())
        }
        table.rows.add(row)
        return row
    }

    // ---- auth actions (POST / with a JSON body) ----

    private fun auth(body: JsonObject?): Reply {
        if (body == null) return error(400, "Invalid JSON body")
        return synchronized(lock) {
            when (field(body, "action")) {
                "login" -> login(body)
                "signup" -> signup(body)
                "google_login" -> googleLogin(body)
                "register_email" -> registerEmail(body)
                else -> error(400, "Unknown action")
            }
        }
    }

    private fun users(): Table = tables.getOrPut("Login_User") {
        Table(listOf("id", "name", "email", "password", "otp", "profile"), mutableListOf())
    }

    private fun findUser(email: String) = users().rows.firstOrNull { text(it.get("email")).trim().equals(email, true) }

    private fun profileOrNull(row: JsonObject): Any? = text(row.get("profile")).ifBlank { null }

    private fun login(body: JsonObject): Reply {
        val email = field(body, "email")
        val password = text(body.get("password"))
        if (email.isEmpty() || password.isEmpty()) return error(400, "Email and password are required")
        val row = users().rows.firstOrNull {
            text(it.get("email")).trim().equals(email, true) && text(it.get("password")) == password
        } ?: return error(401, "Invalid email or password")
        return json(200, obj(
            "status" to "success", "email" to text(row.get("email")), "name" to text(row.get("name")),
            "profile" to profileOrNull(row), "message" to "Login successful"
        ))
    }

    private fun signup(body: JsonObject): Reply {
        val email = field(body, "email")
        val password = text(body.get("password"))
        if (email.isEmpty() || password.isEmpty()) return error(400, "Email and password are required")
        if (findUser(email) != null) return error(409, "An account with this email already exists")
        val name = field(body, "name").ifEmpty { email.substringBefore("@") }
        insert(users(), obj("name" to name, "email" to email, "password" to password, "otp" to "", "profile" to ""))
        return json(200, obj(
            "status" to "success", "email" to email, "name" to name,
            "profile" to null, "message" to "Account created successfully"
        ))
    }

    private fun googleLogin(body: JsonObject): Reply {
        val claims = try {
            val payload = field(body, "credential").split('.')[1]
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            null
        }
        val email = claims?.let { field(it, "email") }.orEmpty()
        if (claims == null || email.isEmpty()) return error(401, "Invalid Google credential")
        val row = findUser(email) ?: insert(users(), obj(
            "name" to field(claims, "name").ifEmpty { email.substringBefore("@") },
            "email" to email, "password" to "", "otp" to "", "profile" to ""
        ))
        val out = obj(
            "status" to "success", "email" to text(row.get("email")), "name" to text(row.get("name")),
            "message" to "Google login successful"
        )
        val profile = text(row.get("profile"))
        val picture = field(claims, "picture")
        if (profile.isNotBlank()) out.addProperty("profile", profile)
        else if (picture.isNotEmpty()) out.addProperty("picture", picture)
        return json(200, out)
    }

    private fun registerEmail(body: JsonObject): Reply {
        val userEmail = field(body, "userEmail")
        val itemId = field(body, "itemId")
        val email = field(body, "email")
        if (userEmail.isEmpty() || itemId.isEmpty() || email.isEmpty()) return error(400, "Missing fields")
        if (!email.contains("@")) return error(400, "Invalid email")
        val table = tables.getOrPut("Free_Paid_Register") {
            Table(listOf("ID", "Login_User", "ItemID", "ItemName", "Email", "Date"), mutableListOf())
        }
        val row = table.rows.firstOrNull {
            text(it.get("Login_User")).trim().equals(userEmail, true) && text(it.get("ItemID")).trim() == itemId
        }
        if (row != null) {
            row.addProperty("Email", email)
        } else {
            insert(table, obj(
                "Login_User" to userEmail, "ItemID" to itemId, "ItemName" to field(body, "itemName"),
                "Email" to email, "Date" to LocalDate.now().toString()
            ))
        }
        return json(200, obj("status" to "success", "message" to "Email registered"))
    }

    // ---- files, worker and temp links ----

    /** The file of that plain name in filesDir, or null for names with separators or "..". */
    private fun safeFile(name: String): File? {
        if (name.isBlank() || name.contains('/') || name.contains('\\') || name.contains("..")) return null
        return File(filesDir, name).takeIf { it.isFile }
    }

    private fun fileReply(file: File?): Reply {
        if (file == null) return error(404, "File not found")
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return Reply(200, file.readBytes(), type)
    }

    private fun worker(q: Map<String, String>): Reply {
        if (q["token"] != WORKER_TOKEN) return json(403, obj("status" to "error", "error" to "Invalid token"))
        if (q["action"] != "generate_temp_link") return json(400, obj("status" to "error", "error" to "Unknown action"))
        val name = q["file"].orEmpty().trim()
        val file = safeFile(name) ?: if (name.isNotEmpty() && !name.contains('.') && !name.contains('/')) {
            filesDir.listFiles()?.sortedBy { it.name }?.firstOrNull { it.isFile && it.nameWithoutExtension == name }
        } else null
        if (file == null) return json(404, obj("status" to "error", "error" to "File not found"))
        val id = UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { tempLinks[id] = file to System.currentTimeMillis() + TEMP_LINK_MILLIS }
        return json(200, obj("status" to "success", "tempLink" to "$baseUrl/temp/$id"))
    }

    private fun tempReply(id: String): Reply {
        val entry = synchronized(lock) {
            val e = tempLinks[id]
            if (e != null && e.second < System.currentTimeMillis()) tempLinks.remove(id)
            tempLinks[id]
        }
        if (entry == null || !entry.first.isFile) return error(404, "Link expired")
        return fileReply(entry.first)
    }

    companion object {
        const val API_TOKEN = "YOUR_API_TOKEN"
        const val WORKER_TOKEN = "YOUR_WORKER_TOKEN"
        private const val TEMP_LINK_MILLIS = 10 * 60 * 1000L
        private val CATALOG = listOf("extensions_data", "source_codes_data", "Tags", "Slider", "Aix_Apk_Update")
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val server = StoreServer(File("stubs/data"), File("stubs/files"))
    server.verbose = true
    server.start(port)
    println("Store server stand-in on ${server.baseUrl}")
}
