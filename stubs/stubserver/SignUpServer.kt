// Stand-in for the sign-up API server, which can't be had here: HTTPS on localhost with the
// certificate that build-android.sh makes, all state in memory. It serves the paths in
// lorvabex.utils.Config under the session's default hosting path "/". The SMS gateway is stood in
// for by the console: each OTP sent is printed with its phone and token.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import lorvabex.utils.Config
import org.json.JSONException
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SignUpServer(port: Int, keystore: String = "target/stub-server.p12") {
    class SignUp(val email: String, val phone: String, var body: JSONObject) {
        var otp: String? = null
    }

    /** Sign-ups that passed step 1, by token. */
    val pending = ConcurrentHashMap<String, SignUp>()

    /** Emails and phones of registered users. */
    val registered: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val requests = AtomicInteger()
    private val random = SecureRandom()
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = server.address.port

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        requests.incrementAndGet()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, json) = try {
            answer(exchange.requestMethod, exchange.requestURI, body)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "Malformed JSON")
        }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(method: String, uri: URI, body: String): Pair<Int, JSONObject> =
        when ("$method ${uri.path}") {
            "GET /${Config.GET_CHECK_MAIL_PHONE_AVAIL_API}" -> availability(uri.rawQuery.orEmpty())
            "POST /${Config.POST_SIGN_UP_API}" -> JSONObject(body).let {
                if (it.optInt("stepNo") == 1) stepOne(it) else stepTwo(it)
            }
            "POST /${Config.POST_SIGN_UP_OTP_API}" -> sendOtp(JSONObject(body))
            else -> 404 to JSONObject().put("error", "Not found")
        }

    private fun availability(query: String): Pair<Int, JSONObject> {
        val params = query.split("&").map { it.split("=", limit = 2) }
            .associate { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        val email = params["email"].orEmpty()
        val phone = params["phone"].orEmpty()
        if (email.isEmpty() || phone.isEmpty()) return failed("Email and phone are required")
        return ok(JSONObject().put("data", if (email in registered || phone in registered) 0 else 1))
    }

    fun stepOne(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email")
        val phone = body.optString("phone")
        if (email.isEmpty() || phone.isEmpty()) return failed("Email and phone are required")
        if (email in registered || phone in registered) return failed("Email or phone already registered")
        if (body.optString("password").any { !it.isLetterOrDigit() && it !in "@#*%_.!" }) {
            return failed("Invalid password")
        }
        val same = pending.entries.firstOrNull { it.value.email == email && it.value.phone == phone }
        if (same != null) {
            same.value.body = body
            return ok(JSONObject().put("token", same.key))
        }
        val token = UUID.randomUUID().toString()
        pending[token] = SignUp(email, phone, body)
        return ok(JSONObject().put("token", token))
    }

    fun sendOtp(body: JSONObject): Pair<Int, JSONObject> {
        val token = body.optString("token")
        val signUp = pending[token] ?: return unauthorized()
        val otp = String.format("%06d", random.nextInt(1_000_000))
        signUp.otp = otp
        println("SMS to ${signUp.phone}: OTP $otp (token $token)")
        return ok(JSONObject())
    }

    private fun stepTwo(body: JSONObject): Pair<Int, JSONObject> {
        val token = body.optString("token")
        val signUp = pending[token] ?: return unauthorized()
        if (signUp.otp == null || body.optString("otp") != signUp.otp) return failed("Invalid OTP")
        pending.remove(token)
        registered += listOf(signUp.email, signUp.phone)
        return ok(JSONObject().put("token", UUID.randomUUID().toString()).put("email", signUp.email))
    }

    private fun ok(result: JSONObject) = 200 to JSONObject().put("status", 0).put("result", result)

    private fun failed(message: String) = 200 to JSONObject().put("status", 1).put("message", message)

    private fun unauthorized() = 401 to JSONObject().put("error", "Unknown or expired token")
}

fun main() {
    val server = SignUpServer(System.getProperty("port", "8443").toInt())
    println("Sign-up stand-in server on https://localhost:${server.port}/")
}
