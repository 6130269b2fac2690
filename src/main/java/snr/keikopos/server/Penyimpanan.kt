/*
 * Holds OTP codes and per-key call windows in memory, along with three small stores: a shared
 * action-log database, an opening-balance database keyed by email, side and party code, and a
 * 60-second cache of catalog counts. The OTP, rate-limit and cache state lives only in concurrent
 * maps. AksiLogStore must be opened with `buka` before `catat` or `daftar` is called, because its
 * database is lateinit.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.semua
import snr.keikopos.db.simpan
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Kode OTP 6 digit per email, berlaku 5 menit, sekali pakai. */
class OtpService {
    /**
     * `sampai` is the expiry time in epoch milliseconds.
     */
    private class Kode(val nilai: String, val sampai: Long)
    private val kode = ConcurrentHashMap<String, Kode>()
    private val acak = SecureRandom()

    /**
     * `nextInt(1_000_000)` gives 0..999999, padded to six digits (4821 → "004821"). A new code
     * replaces any earlier code for the same email.
     */
    fun buat(email: String): String =
        "%06d".format(acak.nextInt(1_000_000)).also { kode[email] = Kode(it, System.currentTimeMillis() + 5 * 60_000) }

    /** Benar bila kode cocok dan belum kedaluwarsa; `pakai` menghapusnya. */
    fun periksa(email: String, otp: String, pakai: Boolean = true): Boolean {
        // An email with no stored code fails.
        val k = kode[email] ?: return false
        val sah = k.nilai == otp && k.sampai > System.currentTimeMillis()
        // Wrong or expired codes stay stored. With `pakai = false`, a valid code is checked
        // without being consumed.
        if (sah && pakai) kode.remove(email)
        return sah
    }
}

/** Paling banyak 5 panggilan per menit per kunci (rute + IP pemanggil). */
class RateLimiter(private val batas: Int = 5, private val jendelaMs: Long = 60_000) {
    /**
     * Call timestamps per key, oldest first.
     */
    private val panggilan = ConcurrentHashMap<String, ArrayDeque<Long>>()

    fun izinkan(kunci: String): Boolean {
        val sekarang = System.currentTimeMillis()
        // `getOrPut` may build a deque that another thread's deque replaces, but all counting
        // happens under the lock of whichever deque the map holds.
        val antrian = panggilan.getOrPut(kunci) { ArrayDeque() }
        synchronized(antrian) {
            // Drops timestamps at or before the window start; with defaults, a call at t = 60 000
            // drops one made at t = 0.
            while (antrian.isNotEmpty() && antrian.first() <= sekarang - jendelaMs) antrian.removeFirst()
            // A rejected call is not recorded, so repeated rejections do not extend the block.
            if (antrian.size >= batas) return false
            antrian.addLast(sekarang)
            return true
        }
    }
}

/** Log aksi (audit trail) semua tenant di baseDir/aksi-log.db. */
object AksiLogStore {
    @Serializable
    data class AksiLog(val id: String = "", val email: String = "", val aksi: String = "", val data: String = "", val waktu: Long = 0)

    private lateinit var db: KeikoDatabase

    fun buka(file: File) {
        // Reopening closes the earlier database first.
        if (::db.isInitialized) db.close()
        db = KeikoDatabase(file.path)
    }

    fun catat(email: String, aksi: String, data: String) =
        db.simpan(AksiLog(UUID.randomUUID().toString(), email, aksi, data, System.currentTimeMillis()))

    /** Entri sesudah `sejak` (ms); email null = semua tenant. */
    fun daftar(email: String?, sejak: Long): List<AksiLog> =
        db.semua<AksiLog>().filter { (email == null || it.email == email) && it.waktu > sejak }.sortedBy { it.waktu }
}

/** Saldo awal (sisa awal) per email, sisi (Hutang/Piutang) dan kode pihak, di baseDir/sisa-awal.db. */
class SisaAwalStore(baseDir: File) {
    @Serializable
    data class SisaAwal(val id: String = "", val nilai: Double = 0.0)

    private val db = KeikoDatabase(File(baseDir, "sisa-awal.db").path)

    fun ambil(email: String, sisi: String, kode: String): Double =
        db.semua<SisaAwal>().firstOrNull { it.id == "$email|$sisi|$kode" }?.nilai ?: 0.0

    fun simpan(email: String, sisi: String, kode: String, nilai: Double) = db.simpan(SisaAwal("$email|$sisi|$kode", nilai))
}

/** Cache total hitungan katalog; entri hidup 60 detik. */
object KatalogHalamanCache {
    private class Entri(val total: Long, val sampai: Long)
    private val isi = ConcurrentHashMap<String, Entri>()

    /**
     * For example, kunci("a", "b") gives "a|b".
     */
    fun kunci(vararg bagian: String) = bagian.joinToString("|")

    /**
     * Expired entries return null but stay in the map until the key is stored again.
     */
    fun ambil(kunci: String): Long? = isi[kunci]?.takeIf { it.sampai > System.currentTimeMillis() }?.total

    fun simpan(kunci: String, total: Long) {
        isi[kunci] = Entri(total, System.currentTimeMillis() + 60_000)
    }
}
