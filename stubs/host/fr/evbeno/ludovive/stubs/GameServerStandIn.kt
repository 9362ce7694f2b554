// Stand-in for the Ludovive game server (the real one is not rebuilt here). A plain HTTP server on
// 127.0.0.1 (ephemeral port) serving the routes the app and the gesture lab call, for one session
// loaded from seed.json (next to this file, on the test class path). State lives in memory and
// every answer is computed from it and the request. Started by the tests and the start only.
package fr.evbeno.ludovive.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.evbeno.ludovive.play.objects
import fr.evbeno.ludovive.play.strings
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class GameServerStandIn private constructor(val seed: JSONObject) {
    private class Fail(val status: Int, message: String) : Exception(message)

    /** Every command applied by POST /kit/actions (its body plus "participant"). */
    val applied = CopyOnWriteArrayList<JSONObject>()
    /** Every gesture event recorded by POST /gestures. */
    val gestures = CopyOnWriteArrayList<JSONObject>()
    private val code = seed.getString("code")
    private val players = seed.getJSONArray("players").objects()
    private val people = players.map { obj("id" to it.pid, "name" to it.name) }.toMutableList()
    private val admissions = seed.getJSONArray("admissions").objects().toMutableList()
    private val random = SecureRandom()
    private val secret = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private var context = seed.getInt("context")
    private var lobby = false
    private var archived = false
    private val reveals = HashMap<String, JSONObject>()
    private val presence = HashMap<String, Pair<Long, Any>>()
    private val proofs = LinkedHashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint = "http://127.0.0.1:${http.address.port}"

    init {
        // A pool, so one slow reader (an image loader) never holds up the others.
        http.executor = Executors.newCachedThreadPool { Thread(it, "game-server-stand-in").apply { isDaemon = true } }
        http.createContext("/", ::handle)
        http.start()
    }

    fun stop() {
        http.stop(0)
        (http.executor as ExecutorService).shutdownNow()
    }

    /** The six-digit code of a proximity proof (what its contact QR carries). */
    fun codeOf(id: String): String? = synchronized(this) { proofs[id]?.getString("code") }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val reply: Any = try {
            val raw = ex.requestBody.readBytes().decodeToString()
            synchronized(this) { route(ex, ex.requestURI.path.trim('/').split('/'), if (raw.isBlank()) JSONObject() else JSONObject(raw)) }
        } catch (e: Exception) {
            status = (e as? Fail)?.status ?: 400
            obj("error" to if (e is Fail) e.message else "Requête invalide")
        }
        if (reply is Pair<*, *>) status = reply.first as Int
        val bytes = (if (reply is Pair<*, *>) reply.second else reply).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (reply is String) "image/svg+xml" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }

    /** Answers a JSONObject (200), a Pair of status and JSONObject, or an SVG String. */
    private fun route(ex: HttpExchange, segments: List<String>, body: JSONObject): Any {
        val method = ex.requestMethod
        if (method == "GET" && segments == listOf("health")) return obj("service" to "ludovive-server")
        if (method == "GET" && segments == listOf("qr")) return qrSvg(ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("text=") }?.let { URLDecoder.decode(it.substring(5), "UTF-8") } ?: throw Fail(400, "Texte requis"))
        if (method == "GET" && segments.size == 2 && segments[0] == "photos") {
            val person = people.firstOrNull { "${it.getString("id")}.svg" == segments[1] } ?: throw Fail(404, "Personne inconnue")
            return svg(64, "<circle cx=\"32\" cy=\"32\" r=\"32\" fill=\"#%06x\"/>".format(person.getString("id").hashCode() and 0x7f7f7f))
        }
        if (segments.size < 3 || segments[0] != "sessions" || segments[1] != code) throw Fail(404, "Partie inconnue")
        val me = players.firstOrNull { ex.requestHeaders.getFirst("Authorization") == "Bearer ${it.getString("token")}" }
            ?: throw Fail(401, "Jeton inconnu")
        val pid = me.pid
        val host = { reply: () -> JSONObject ->
            val token = me.optString("hostToken")
            if (token.isEmpty() || ex.requestHeaders.getFirst("x-ludovive-host-token") != token) throw Fail(403, "Réservé à l'hôte")
            reply()
        }
        val rest = segments.drop(2)
        if (rest[0] == "kit" && archived) throw Fail(410, "Partie archivée")
        val id = rest.getOrNull(1).orEmpty()
        val shape = rest.mapIndexed { i, s -> if (i == 1 && rest[0] in listOf("proximity", "admissions") && s != "offers") "*" else s }
        val proof = { proofs[id]?.takeIf { pid == it["source"] || pid == it["target"] } ?: throw Fail(404, "Rencontre inconnue") }
        return when ("$method ${shape.joinToString("/")}") {
            "GET kit" -> kit(pid)
            "POST kit/actions" -> act(pid, body)
            "GET invitation" -> host { obj("code" to code, "url" to "$endpoint/?join=$code", "qrImage" to qr("$endpoint/?join=$code")) }
            "POST lobby" -> host { lobby = body.getBoolean("enabled"); obj("lobby" to obj("enabled" to lobby)) }
            "POST admissions/*" -> host {
                val asked = admissions.firstOrNull { it.getString("id") == id } ?: throw Fail(404, "Demande inconnue")
                admissions.remove(asked)
                if (body.getBoolean("accept")) people.add(asked)
                obj("id" to id, "accepted" to body.getBoolean("accept"))
            }
            "POST archive" -> host { archived = true; obj("archived" to true) }
            "GET urn" -> host {
                val hex = urnProof() ?: throw Fail(409, "Urne fermée")
                obj("actionId" to "draw", "context" to "$context", "proof" to hex, "qrImage" to qr("ludovive:urn:v1:$code:draw:$context:$hex"))
            }
            "GET partners/identity" -> obj("identity" to obj("type" to "target", "sessionCode" to code, "participantId" to pid,
                "alias" to alias(pid, "$context"), "name" to me.name))
            "POST partners/presence" -> presence(pid, body)
            "POST proximity/offers" -> offer(pid, body)
            "POST proximity/*/confirm" -> settle(proof().also {
                if (pid != it["target"] || body.has("code") && body.optString("code") != it["code"]) throw Fail(422, "Code invalide")
            }, "confirmed")
            "POST proximity/*/reject" -> settle(proof(), "rejected")
            "GET proximity/*" -> obj("proof" to state(proof()))
            "POST gestures" -> {
                if (body.optString("sessionCode") != code) throw Fail(422, "Session différente")
                val known = gestures.any { it.getString("eventId") == body.getString("eventId") }
                if (!known) gestures.add(body)
                (if (known) 200 else 201) to obj("eventId" to body.getString("eventId"))
            }
            else -> throw Fail(404, "Introuvable")
        }
    }

    private fun kit(pid: String): JSONObject {
        val host = player(pid).has("hostToken")
        val contacts = proofs.values.filter { it["target"] == pid && it["state"] == "pending" }.map {
            val action = actions(it.getString("source")).firstOrNull { a -> a.getString("id") == it.optString("actionId") }
            obj("id" to it["id"], "peerName" to player(it.getString("source")).name, "actionLabel" to (action?.getString("label") ?: "Contact"),
                "summary" to action?.let { a -> summary(a, it.optJSONObject("input") ?: JSONObject()) }.orEmpty())
        }
        return obj("context" to "$context", "host" to host, "participant" to pid, "theme" to seed.getString("theme"),
            "people" to JSONArray(people.map { JSONObject(it.toString()).put("photo", "/photos/${it.getString("id")}.svg") }),
            "actions" to JSONArray(actions(pid)), "reveal" to reveals[pid], "clientCapabilities" to obj("partnerPresence" to 1),
            "canJoin" to lobby, "contacts" to JSONArray(contacts),
            "proofs" to JSONArray(proofs.values.filter { it["source"] == pid }.map(::state)),
            "control" to if (host) obj("lobby" to obj("enabled" to lobby), "admissions" to JSONArray(admissions)) else null)
    }

    /** The seed's actions as this player sees them: "options":"others" lists the other players. */
    private fun actions(pid: String) = seed.getJSONArray("actions").objects().map { a ->
        JSONObject(a.toString()).apply {
            getJSONArray("inputs").objects().filter { it.opt("options") == "others" }.forEach { input ->
                input.put("options", JSONArray(players.filter { it.pid != pid }.map { obj("id" to it.pid, "label" to it.name) }))
            }
        }
    }

    private fun chosen(field: JSONObject, input: JSONObject) =
        if (field.optBoolean("multiple")) input.optJSONArray(field.getString("id")).strings() else listOf(input.optString(field.getString("id")))

    private fun options(field: JSONObject) = field.getJSONArray("options").objects()

    private fun summary(action: JSONObject, input: JSONObject) = action.getJSONArray("inputs").objects().joinToString(" · ") { field ->
        options(field).filter { it.getString("id") in chosen(field, input) }.joinToString(", ") { it.getString("label") }
    }

    private fun act(pid: String, body: JSONObject): JSONObject {
        if (body.optString("context") != "$context") throw Fail(409, "La phase a changé")
        val input = body.optJSONObject("input") ?: JSONObject()
        val text = if (body.optString("action") == "ack-reveal") {
            reveals.remove(pid) ?: throw Fail(422, "Choix invalide")
            null
        } else {
            val action = actions(pid).firstOrNull { it.getString("id") == body.optString("action") }?.takeIf { a ->
                a.getJSONArray("inputs").objects().all { field ->
                    val values = chosen(field, input)
                    values.size == field.optInt("count", 1) && values.distinct() == values && options(field).map { it.getString("id") }.containsAll(values)
                }
            } ?: throw Fail(422, "Choix invalide")
            val interaction = action.optJSONObject("interaction") ?: JSONObject()
            if (interaction.optString("proximity", "none") != "none" && proofs[body.optString("proximityProofId")]?.let {
                    it["source"] == pid && it["state"] == "confirmed"
                } != true) throw Fail(409, "Rencontre non confirmée")
            if (interaction.optString("proof") == "urn" &&
                body.optJSONObject("proof")?.let { it.optString("type") == "urn" && it.optString("proof") == urnProof() } != true
            ) throw Fail(422, "Preuve d'urne invalide")
            "${action.getString("label")} : ${summary(action, input)}"
        }
        applied.add(JSONObject(body.toString()).put("participant", pid))
        context++
        text?.let { reveals[pid] = obj("title" to "Résultat", "text" to it, "acknowledgeAction" to "ack-reveal") }
        return kit(pid)
    }

    private fun presence(pid: String, body: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        val epoch = body.optString("context")
        if (body.optBoolean("active")) presence[pid] = now to (body.optJSONArray("capabilities") ?: JSONArray()) else presence.remove(pid)
        val peers = presence.filter { (other, seen) -> other != pid && now - seen.first < 30_000 }.map { (other, seen) ->
            obj("alias" to alias(other, epoch), "participantId" to other, "name" to player(other).name, "capabilities" to seen.second)
        }
        val alias = alias(pid, epoch)
        return obj("identity" to obj("alias" to alias, "participantId" to pid, "name" to player(pid).name),
            "peers" to JSONArray(peers), "leaseMillis" to 12_000, "qrImage" to qr("ludovive:peer:v1:$code:$alias"))
    }

    private fun offer(pid: String, body: JSONObject): JSONObject {
        val target = players.firstOrNull {
            it.pid != pid && (it.pid == body.optString("targetParticipantId") || it.getString("deviceId") == body.optString("targetDeviceId"))
        } ?: throw Fail(400, "Cible inconnue")
        val request = body.optString("requestId")
        if (request.isNotEmpty() && proofs.values.any { it.optString("requestId") == request }) throw Fail(409, "Rencontre déjà proposée")
        val id = UUID.randomUUID().toString()
        val six = "%06d".format(random.nextInt(1_000_000))
        proofs[id] = JSONObject(body.toString()).put("id", id).put("source", pid).put("target", target.pid).put("state", "pending").put("code", six)
        return obj("proof" to state(proofs.getValue(id)), "qrImage" to qr("ludovive:contact:v1:$code:$id:$six"))
    }

    private fun settle(proof: JSONObject, state: String) = obj("proof" to state(proof.put("state", state)))

    private fun state(proof: JSONObject) = obj("id" to proof["id"], "state" to proof["state"])

    /** The open urn's proof: the urn is open while the context is odd. */
    private fun urnProof() = if (context % 2 == 1) sha256("$code|$context|$secret") else null

    private fun alias(pid: String, epoch: String) = sha256("$pid|$epoch|$secret").take(16)

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun qr(text: String) = "$endpoint/qr?text=${URLEncoder.encode(text, "UTF-8")}"

    private fun qrSvg(text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        val path = buildString { for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) append("M$x ${y}h1v1h-1z") }
        return svg(matrix.width, "<rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path d=\"$path\" fill=\"#000\" shape-rendering=\"crispEdges\"/>")
    }

    private fun svg(size: Int, content: String) = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $size $size\">$content</svg>"

    private fun player(pid: String) = players.first { it.pid == pid }
    private val JSONObject.pid get() = getString("participantId")
    private val JSONObject.name get() = getString("name")

    /** A JSON object of the pairs whose value is not null. */
    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

    companion object {
        /** Loads seed.json from the class path and listens on a free port of 127.0.0.1. */
        fun start() = GameServerStandIn(JSONObject(GameServerStandIn::class.java.getResource("seed.json")!!.readText()))
    }
}
