/*
 * Signs and checks compact tokens with HMAC-SHA256 over a server key, and builds auth tokens whose
 * signed content is "email|expiryMillis", valid for 30 days. Passwords are hashed to hex SHA-256.
 * Tenant writes run as one SQLite transaction at a time per database, under that database's write
 * lock.
 */
package snr.keikopos.server

import kotlinx.coroutines.sync.withLock
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.UsersMasterModel
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 30 days × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
 */
private const val MASA_TOKEN_MS = 30L * 24 * 60 * 60 * 1000

/** Kunci penandatangan: setelan keikopos.secret, else acak yang disimpan sekali di baseDir/secret.key. */
private val rahasia: ByteArray by lazy {
    // A configured secret is used as its raw bytes. Without one, the key file under the data
    // folder is created once and then reused.
    setting("keikopos.secret")?.toByteArray() ?: File(setting("keikopos.data")!!, "secret.key").let { f ->
        if (!f.isFile) {
            // Creates the data folder first, because this lazy value can be read before the module
            // has created it.
            f.parentFile.mkdirs()
            // Writes 32 random bytes as Base64 text.
            f.writeText(Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }))
        }
        // The key is the bytes of the trimmed Base64 text, not the decoded 32 bytes. Changing the
        // key invalidates every token already issued.
        f.readText().trim().toByteArray()
    }
}

private val b64 = Base64.getUrlEncoder().withoutPadding()

/**
 * A new Mac is created per call, so concurrent callers share no Mac state.
 */
private fun hmac(isi: String): String =
    b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(rahasia, "HmacSHA256")) }.doFinal(isi.toByteArray()))

/** Token bertanda: isi base64url, titik, HMAC-SHA256 isinya. */
fun tandatangani(isi: String): String = b64.encodeToString(isi.toByteArray()) + "." + hmac(isi)

/** Isi token yang tandanya sah, else null. */
fun bukaToken(token: String): String? {
    // Exactly one dot is required; "abc.def" splits into two parts, while anything with no dot or
    // extra dots returns null.
    val bagian = token.split('.')
    if (bagian.size != 2) return null
    // Invalid Base64 in the first part yields null.
    val isi = runCatching { String(Base64.getUrlDecoder().decode(bagian[0])) }.getOrNull() ?: return null
    // The recomputed Base64url signature is compared with the second part using
    // MessageDigest.isEqual.
    return isi.takeIf { MessageDigest.isEqual(hmac(it).toByteArray(), bagian[1].toByteArray()) }
}

/**
 * The signed content is the email, a bar, and the current time plus MASA_TOKEN_MS.
 */
fun createAuthToken(user: UsersMasterModel): String =
    tandatangani("${user.email}|${System.currentTimeMillis() + MASA_TOKEN_MS}")

fun verifyAuthToken(token: String, email: String): Boolean {
    // A token that fails signature checking returns false. An email containing '|' splits into
    // more than two parts and fails the size check.
    val bagian = bukaToken(token)?.split('|') ?: return false
    // A non-numeric expiry becomes 0, which is never in the future, so the check returns false.
    return bagian.size == 2 && bagian[0] == email && (bagian[1].toLongOrNull() ?: 0) > System.currentTimeMillis()
}

fun hashPassword(password: String): String =
    MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

/** Satu transaksi tulis SQLite per database, satu per satu; commit, atau rollback lalu lempar ulang. */
suspend fun <T> dalamTransaksiTulis(db: KeikoDatabase, blok: suspend () -> T): T =
    db.kunciTulis.withLock {
        // The lock is held from begin to commit, so other writers on the same database wait.
        db.transaksi("mulai")
        // Any Throwable, cancellation included, rolls back and is rethrown; commit runs only after
        // the block returns.
        val hasil = try { blok() } catch (e: Throwable) { db.transaksi("rollback"); throw e }
        db.transaksi("commit")
        hasil
    }
