/*
 * Stores license renewal requests in renewal.db with the status MENUNGGU, DISETUJUI or DITOLAK.
 * `ajukan` stamps each new request as pending, and the lists and lookups filter the whole table in
 * memory. `putuskan` moves a pending request to a final status after running a caller-supplied
 * action.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.semua
import snr.keikopos.db.simpan
import java.io.File
import java.util.UUID

const val MENUNGGU = "MENUNGGU"
const val DISETUJUI = "DISETUJUI"
const val DITOLAK = "DITOLAK"

/** Permohonan perpanjangan lisensi tenant, di baseDir/renewal.db. */
class RenewalService(baseDir: File) {
    @Serializable
    data class Perpanjangan(
        val id: String = "", val email: String = "", val type: String = "", val bulan: Int = 0,
        val kodePromo: String? = null, val catatan: String = "", val status: String = MENUNGGU,
        val alasan: String = "", val dibuat: Long = 0,
    )

    private val db = KeikoDatabase(File(baseDir, "renewal.db").path)

    /**
     * Overrides any client-sent id, status, reason and creation time.
     */
    fun ajukan(p: Perpanjangan) =
        p.copy(id = UUID.randomUUID().toString(), status = MENUNGGU, alasan = "", dibuat = System.currentTimeMillis())
            .also { db.simpan(it) }

    fun daftar(status: String? = null) = db.semua<Perpanjangan>().filter { status == null || it.status == status }

    fun ambil(id: String) = daftar().firstOrNull { it.id == id }

    /**
     * The request with the highest `dibuat` for the email, or null when there is none.
     */
    fun terbaru(email: String) = daftar().filter { it.email == email }.maxByOrNull { it.dibuat }

    /**
     * Counts the three statuses only, as a map such as {MENUNGGU=2, DISETUJUI=5, DITOLAK=0}.
     */
    fun statistik() = listOf(MENUNGGU, DISETUJUI, DITOLAK).associateWith { daftar(it).size }

    /** Memutus permohonan MENUNGGU sesudah aksi; else null. */
    @Synchronized
    fun putuskan(id: String, status: String, alasan: String = "", aksi: (Perpanjangan) -> Unit = {}): Perpanjangan? {
        // Null when the id is unknown or the request is no longer pending, so a request cannot be
        // decided twice.
        val p = ambil(id)?.takeIf { it.status == MENUNGGU } ?: return null
        // The action runs before saving; if it throws, nothing is saved and the request stays
        // MENUNGGU.
        aksi(p)
        return p.copy(status = status, alasan = alasan).also { db.simpan(it) }
    }
}
