/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Sign-up and sign-in: username/password, two-factor (real TOTP), phone codes
 * (an SMS can't be sent: the code goes to the log), phone attach/unlink, confirmations, QR login,
 * passwords, account deletion and sessions.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.JsonObject
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AuthRoutes {
    private val rnd = SecureRandom()

    class CodeRequest(val id: String, val phone: String, val purpose: String, val userId: String?) {
        var code = newCode()
        var attempts = 0
        var expiresAt = System.currentTimeMillis() + CODE_TTL * 1000
        var used = false
    }
    /** A ticket carries a half-done sign-in: 2FA or password still owed, or a sign-up for a verified phone. */
    class Ticket(val kind: String, val userId: String?, val phone: String?) { val expiresAt = System.currentTimeMillis() + 600_000 }
    class Qr(val id: String, val secret: String, val device: String?, val platform: String?, val appVersion: String?) {
        val expiresAt = System.currentTimeMillis() + 120_000
        var token: String? = null
        var userId: String? = null
    }

    val codes = LinkedHashMap<String, CodeRequest>()
    val tickets = LinkedHashMap<String, Ticket>()
    val qrs = LinkedHashMap<String, Qr>()
    const val CODE_LENGTH = 5
    const val CODE_TTL = 300

    private fun newCode() = (1..CODE_LENGTH).map { rnd.nextInt(10) }.joinToString("")
    private fun ticket(kind: String, userId: String?, phone: String?): String {
        val id = newId("t") + java.util.UUID.randomUUID().toString().take(8)
        tickets[id] = Ticket(kind, userId, phone)
        return id
    }

    private fun takeTicket(id: String?, vararg kinds: String): Ticket {
        val t = id?.let { tickets[it] }
        if (t == null || t.kind !in kinds || t.expiresAt < System.currentTimeMillis()) fail(401, "ticket_invalid", "Сессия входа истекла, начните заново")
        return t
    }

    private fun normPhone(p: String?): String {
        val digits = p?.filter { it.isDigit() } ?: ""
        if (p?.trim()?.startsWith("+") != true || digits.length !in 8..15) fail(400, "phone_invalid", "Неверный номер телефона")
        return "+$digits"
    }

    fun sendCode(phone: String, purpose: String, userId: String?): JsonObject {
        val r = CodeRequest(newId("req"), phone, purpose, userId)
        codes[r.id] = r
        Log.info("SMS to $phone: code ${r.code} ($purpose)")
        return sentJson(r)
    }

    private fun sentJson(r: CodeRequest) = j(
        "requestId" to r.id, "confirmId" to r.id, "delivery" to "sms", "phone" to r.phone, "codeLength" to CODE_LENGTH,
        "expiresIn" to CODE_TTL, "resendIn" to 30, "smsIn" to 0,
    )

    private fun resend(id: String?): JsonObject {
        val r = codes[id] ?: fail(400, "code_expired", "Код устарел, запросите новый")
        r.code = newCode(); r.attempts = 0; r.expiresAt = System.currentTimeMillis() + CODE_TTL * 1000
        Log.info("SMS to ${r.phone}: code ${r.code} (${r.purpose}, resent)")
        return sentJson(r)
    }

    /** Checks a code for a request; refusals carry attemptsLeft as PhoneMock's do. */
    fun checkCode(id: String?, code: String?, purpose: String? = null): CodeRequest {
        val r = codes[id]?.takeIf { purpose == null || it.purpose == purpose }
        if (r == null || r.used || r.expiresAt < System.currentTimeMillis()) fail(400, "code_expired", "Код устарел, запросите новый")
        if (r.attempts >= 3) fail(400, "code_attempts", "Слишком много попыток, запросите новый код")
        if (code?.trim() != r.code) {
            r.attempts++
            if (r.attempts >= 3) fail(400, "code_attempts", "Слишком много попыток, запросите новый код")
            fail(400, "code_invalid", "Неверный код", "attemptsLeft" to 3 - r.attempts)
        }
        r.used = true
        return r
    }

    /** A proof of the account owner: {password} or {confirmId, confirmCode}. */
    fun checkProof(u: User, b: JsonObject) {
        val pw = b.str("password") ?: b.str("currentPassword")
        when {
            pw != null -> if (u.password != pw) fail(403, "password_invalid", "Неверный пароль")
            b.str("confirmId") != null -> {
                val r = checkCode(b.str("confirmId"), b.str("confirmCode"))
                if (r.userId != u.id) fail(400, "confirm_invalid", "Подтверждение не подходит")
            }
            u.password != null -> fail(400, "password_required", "Введите пароль")
            u.phone != null -> fail(400, "confirm_required", "Подтвердите действие кодом")
        }
    }

    fun checkTotp(u: User, code: String?): Boolean {
        val c = code?.filter { !it.isWhitespace() } ?: return false
        if (c in u.recoveryCodes) { u.recoveryCodes.remove(c); return true }
        val secret = u.totpSecret ?: return false
        val step = System.currentTimeMillis() / 30_000
        return (-1..1).any { totp(secret, step + it) == c }
    }

    fun totp(secret: String, step: Long): String {
        val key = base32(secret)
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
        val o = h.last().toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private fun base32(s: String): ByteArray {
        var buf = 0; var bits = 0
        val out = java.io.ByteArrayOutputStream()
        for (ch in s.uppercase()) {
            val v = B32.indexOf(ch).takeIf { it >= 0 } ?: continue
            buf = (buf shl 5) or v; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }

    private fun signedIn(u: User, ctx: Ctx, phoneLogin: Boolean = false): JsonObject {
        if (u.totpEnabled) return j("needsTwoFactor" to true, "ticket" to ticket("2fa", u.id, null))
        val s = Store.newSession(u, ctx).also { it.phoneLogin = phoneLogin }
        return j("token" to s.token, "user" to u.full())
    }

    fun install() = with(Routes) {
        post("/auth/register") { c ->
            val b = c.body
            val username = b.str("username")?.trim()?.removePrefix("@") ?: ""
            val password = b.str("password") ?: ""
            if (!Regex("[A-Za-z0-9_]{3,32}").matches(username)) fail(400, "username_invalid", "Имя пользователя: 3–32 латинские буквы, цифры или _", "field" to "username")
            if (password.length < 6) fail(400, "password_too_short", "Пароль не короче 6 символов", "field" to "password")
            val u = Store.newUser(username, b.str("displayName")?.trim()?.ifEmpty { null } ?: username, password)
            Store.auth(u, c)
        }
        post("/auth/login") { c ->
            val u = Store.userByName(c.body.str("username") ?: "")
            if (u == null || u.password == null || u.password != c.body.str("password")) fail(401, "invalid_credentials", "Неверное имя пользователя или пароль")
            signedIn(u, c)
        }
        post("/auth/2fa/verify") { c ->
            val t = takeTicket(c.body.str("ticket"), "2fa")
            val u = Store.users[t.userId] ?: fail(401, "ticket_invalid", "Сессия входа истекла")
            if (!checkTotp(u, c.body.str("code"))) fail(400, "code_invalid", "Неверный код")
            tickets.values.remove(t)
            Store.auth(u, c)
        }
        get("/auth/me") { c -> j("user" to c.me.full()) }
        post("/auth/logout") { c -> Store.sessions.remove(c.session.token); OK }
        post("/auth/logout-all") { c ->
            c.requireSeasoned()
            val others = Store.sessions.values.filter { it.user.id == c.me.id && it !== c.session }
            others.forEach { Store.sessions.remove(it.token); Hub.kick(it.user.id, it.token) }
            OK
        }

        // phone sign-in
        get("/auth/phone/config") { _ ->
            j("v" to 1, "phone1" to true, "codeLength" to CODE_LENGTH, "codeTtl" to CODE_TTL, "sms" to true, "voice" to false, "smsCountries" to emptyList<String>(), "smsUnreliable" to emptyList<String>())
        }
        post("/auth/phone/start") { c -> sendCode(normPhone(c.body.str("phone")), "login", null) }
        post("/auth/phone/resend") { c -> resend(c.body.str("requestId")) }
        post("/auth/phone/verify") { c ->
            val r = checkCode(c.body.str("requestId"), c.body.str("code"), "login")
            val u = Store.users.values.firstOrNull { it.phone == r.phone }
            when {
                u == null -> j("needsSignup" to true, "signupTicket" to ticket("signup", null, r.phone), "expiresIn" to 600)
                u.totpEnabled -> signedIn(u, c, phoneLogin = true)
                u.password != null -> j("needsPassword" to true, "ticket" to ticket("password", u.id, r.phone))
                else -> signedIn(u, c, phoneLogin = true)
            }
        }
        post("/auth/phone/signup") { c ->
            val b = c.body
            val t = takeTicket(b.str("signupTicket"), "signup")
            if (b.bool("acceptTerms") != true && b.bool("acceptedTerms") != true) fail(400, "terms_required", "Примите условия использования")
            val name = b.str("displayName")?.trim()
            if (name.isNullOrEmpty()) fail(400, "name_required", "Укажите имя")
            val wanted = b.str("username")?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
            if (wanted != null && Store.userByName(wanted) != null) fail(409, "name_taken", "Имя пользователя занято")
            val username = wanted ?: generateSequence(1) { it + 1 }.map { "user${t.phone!!.takeLast(4)}${if (it == 1) "" else it}" }.first { Store.userByName(it) == null }
            val u = Store.newUser(username, name, null)
            u.phone = t.phone; u.props["phoneVerifiedAt"] = toJson(now())
            tickets.values.remove(t)
            Store.auth(u, c)
        }
        post("/auth/phone/password") { c ->
            val t = takeTicket(c.body.str("ticket"), "password")
            val u = Store.users[t.userId] ?: fail(401, "ticket_invalid", "Сессия входа истекла")
            if (u.password != c.body.str("password")) fail(403, "password_invalid", "Неверный пароль")
            tickets.values.remove(t)
            signedIn(u, c, phoneLogin = true)
        }
        post("/auth/phone/attach") { c ->
            val b = c.body
            val t = takeTicket(b.str("signupTicket"), "signup")
            val session = Store.sessionFor(c.token)
            val u = session?.user ?: Store.userByName(b.str("username") ?: "")?.takeIf { it.password != null && it.password == b.str("password") }
                ?: fail(403, "password_invalid", "Неверное имя пользователя или пароль")
            if (session != null && u.password != null && b.str("password") != null && u.password != b.str("password")) fail(403, "password_invalid", "Неверный пароль")
            if (u.totpEnabled && !checkTotp(u, b.str("code"))) fail(403, "MFA_REQUIRED", "Введите код двухфакторной аутентификации", "ticket" to (b.str("ticket") ?: b.str("attachTicket") ?: ticket("2fa", u.id, t.phone)))
            if (Store.users.values.any { it.phone == t.phone && it.id != u.id }) fail(409, "phone_taken", "Номер уже привязан к другому аккаунту")
            u.phone = t.phone; u.props["phoneVerifiedAt"] = toJson(now())
            tickets.values.remove(t)
            j("ok" to true, "user" to u.full(), "token" to (session?.token ?: Store.newSession(u, c).token))
        }

        // the signed-in user's phone and confirmations
        get("/users/me/phone") { c -> myPhone(c.me) }
        post("/users/me/phone/start") { c ->
            c.requireSeasoned()
            val phone = normPhone(c.body.str("phone"))
            if (Store.users.values.any { it.phone == phone && it.id != c.me.id }) fail(409, "phone_taken", "Номер уже привязан к другому аккаунту")
            sendCode(phone, "attach_me", c.me.id)
        }
        post("/users/me/phone/resend") { c -> resend(c.body.str("requestId")) }
        post("/users/me/phone/verify") { c ->
            val u = c.me
            val b = c.body
            if (u.phone != null && b.str("password") == null && b.str("confirmId") == null) fail(400, "confirm_required", "Подтвердите смену номера")
            if (u.phone != null) checkProof(u, b)
            val r = checkCode(b.str("requestId"), b.str("code"), "attach_me")
            u.phone = r.phone; u.props["phoneVerifiedAt"] = toJson(now())
            j("ok" to true, "user" to u.full())
        }
        post("/users/me/confirm/start") { c ->
            val phone = c.me.phone ?: fail(400, "no_phone", "К аккаунту не привязан номер")
            sendCode(phone, "confirm:" + (c.body.str("action") ?: ""), c.me.id)
        }
        post("/users/me/confirm/resend") { c -> resend(c.body.str("confirmId")) }
        delete("/users/me/phone") { c ->
            c.requireSeasoned()
            val u = c.me
            if (u.phone == null) fail(400, "no_phone", "К аккаунту не привязан номер")
            if (u.password == null) fail(400, "password_required", "Сначала задайте пароль: без номера войти будет нечем")
            if (u.password != c.body.str("password")) fail(403, "password_invalid", "Неверный пароль")
            u.phone = null; u.props.remove("phoneVerifiedAt")
            j("ok" to true, "user" to u.full())
        }
        put("/users/me/phone-number") { c ->
            val p = c.body.str("phone")?.takeIf { it.isNotEmpty() }?.let { normPhone(it) }
            c.me.props["phoneNumber"] = toJson(p)
            j("ok" to true, "phone" to p)
        }

        // QR sign-in
        post("/auth/qr") { c ->
            val h = { n: String -> c.req.getHeader(n)?.let { java.net.URLDecoder.decode(it, "UTF-8") } }
            val q = Qr(newId("qr"), java.util.UUID.randomUUID().toString(), h("X-Device"), h("X-Platform"), h("X-App-Version"))
            qrs[q.id] = q
            j("id" to q.id, "secret" to q.secret, "expiresIn" to 120)
        }
        get("/auth/qr/:id/status") { c ->
            val q = qrs[c.p("id")]?.takeIf { it.secret == c.q("secret") } ?: fail(410, "qr_expired", "QR-код устарел")
            when {
                q.token != null -> j("status" to "approved", "token" to q.token, "user" to Store.users[q.userId]?.full()).also { qrs.remove(q.id) }
                q.expiresAt < System.currentTimeMillis() -> fail(410, "qr_expired", "QR-код устарел")
                else -> j("status" to "waiting")
            }
        }
        get("/auth/qr/:id") { c ->
            val q = qrs[c.p("id")]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: fail(404, "qr_expired", "QR-код устарел")
            c.me
            j("device" to q.device, "platform" to q.platform, "appVersion" to q.appVersion, "expiresIn" to (q.expiresAt - System.currentTimeMillis()) / 1000)
        }
        post("/auth/qr/:id/approve") { c ->
            val q = qrs[c.p("id")]?.takeIf { it.expiresAt > System.currentTimeMillis() && it.token == null } ?: fail(404, "qr_expired", "QR-код устарел")
            val s = Session(newId("sess"), java.util.UUID.randomUUID().toString(), c.me, q.device, q.platform, q.appVersion)
            c.body.long("seconds")?.let { s.limitedUntil = isoIn(it) }
            Store.sessions[s.token] = s
            q.token = s.token; q.userId = c.me.id
            OK
        }

        // passwords, 2FA, account
        post("/auth/password") { c ->
            val b = c.body
            val u = c.me
            val current = b.str("currentPassword") ?: b.str("current") ?: b.str("oldPassword")
            val next = b.str("newPassword") ?: b.str("new") ?: b.str("password") ?: ""
            if (u.password != null && u.password != current) fail(403, "password_invalid", "Неверный текущий пароль")
            if (next.length < 6) fail(400, "password_too_short", "Пароль не короче 6 символов")
            u.password = next
            j("token" to c.session.token)
        }
        post("/auth/password/set") { c ->
            val u = c.me
            if (u.password != null) fail(400, "password_set", "Пароль уже задан")
            val pw = c.body.str("newPassword") ?: c.body.str("password") ?: ""
            if (pw.length < 6) fail(400, "password_too_short", "Пароль не короче 6 символов")
            c.body.str("confirmId")?.let { checkProof(u, c.body) }
            u.password = pw
            j("ok" to true, "user" to u.full())
        }
        delete("/users/me") { c ->
            c.requireSeasoned()
            val u = c.me
            checkProof(u, c.body)
            Store.sessions.values.removeAll { it.user.id == u.id }
            Store.chatsOf(u).forEach { ch -> ch.members.remove(u.id); if (ch.type == "personal" || ch.members.isEmpty()) ch.deleted = true }
            Store.users.remove(u.id)
            Hub.kick(u.id)
            OK
        }
        get("/auth/2fa") { c -> j("enabled" to c.me.totpEnabled) }
        get("/auth/2fa/status") { c -> j("enabled" to c.me.totpEnabled) }
        post("/auth/2fa/setup") { c ->
            c.requireSeasoned()
            val u = c.me
            if (u.totpEnabled) fail(400, "totp_enabled", "Двухфакторная аутентификация уже включена")
            if (c.body.isNotEmpty()) checkProof(u, c.body)
            val secret = (1..32).map { B32[rnd.nextInt(32)] }.joinToString("")
            u.totpSecret = secret
            j("secret" to secret, "url" to "otpauth://totp/Lorvavex:${u.username}?secret=$secret&issuer=Lorvavex")
        }
        post("/auth/2fa/enable") { c ->
            val u = c.me
            if (u.totpSecret == null) fail(400, "totp_setup_required", "Сначала начните настройку")
            if (!checkTotp(u, c.body.str("code"))) fail(400, "code_invalid", "Неверный код")
            u.totpEnabled = true
            u.recoveryCodes = MutableList(8) { (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }.joinToString("") }
            j("recoveryCodes" to u.recoveryCodes)
        }
        post("/auth/2fa/disable") { c ->
            c.requireSeasoned()
            val u = c.me
            if (!u.totpEnabled) fail(400, "totp_disabled", "Двухфакторная аутентификация выключена")
            checkProof(u, c.body)
            if (!checkTotp(u, c.body.str("code"))) fail(400, "code_invalid", "Неверный код")
            u.totpEnabled = false; u.totpSecret = null; u.recoveryCodes.clear()
            j("enabled" to false)
        }

        // sessions
        get("/sessions") { c ->
            val list = Store.sessions.values.filter { it.user.id == c.me.id }.map { it.json(it === c.session) }
            j("items" to list, "current" to c.session.id)
        }
        delete("/sessions/:id") { c ->
            c.requireSeasoned()
            val s = Store.sessions.values.firstOrNull { it.id == c.p("id") && it.user.id == c.me.id } ?: notFound("Сеанс не найден")
            Store.sessions.remove(s.token); Hub.kick(s.user.id, s.token)
            OK
        }
        post("/sessions/close-others") { c ->
            c.requireSeasoned()
            val others = Store.sessions.values.filter { it.user.id == c.me.id && it !== c.session }
            others.forEach { Store.sessions.remove(it.token); Hub.kick(it.user.id, it.token) }
            j("closed" to others.size)
        }
    }

    fun myPhone(u: User): JsonObject {
        val p = u.phone
        return j("phone" to p, "masked" to p?.let { it.take(3) + "•".repeat((it.length - 5).coerceAtLeast(0)) + it.takeLast(2) },
            "verified" to (p != null), "verifiedAt" to u.props.str("phoneVerifiedAt"), "hasPassword" to (u.password != null),
            "sms" to true, "canUnlink" to (p != null && u.password != null))
    }
}
