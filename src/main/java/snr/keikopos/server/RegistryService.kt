/*
 * Keeps the registry database of tenants, support admins, per-tenant OCR configs and promotion
 * uses, and opens one database per registered tenant on demand, cached by email. Tenant rows live
 * in the "UsersMaster" table with the email as id. OCR configs live in "OcrConfig" with ids of the
 * form "email|id". Passwords are stored as `hashPassword` results and checked by rehashing.
 * `getTenantDb` opens databases only for emails present in the registry, so handlers that resolve
 * tenants through it get null for unknown emails. Constructing an instance publishes it as
 * `aktif`.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.semua
import snr.keikopos.db.simpan
import snr.keikopos.models.UsersMasterModel
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Registry tenant (registry.db): tenant, support admin, config OCR, promo; plus database tiap tenant. */
class RegistryService(private val baseDir: File) {
    private val registryFile = File(baseDir, "registry.db")
    /**
     * A `var`, because `gantiRegistry` swaps in a new handle after copying a file over
     * registry.db.
     */
    private var db = KeikoDatabase(registryFile.path)
    /**
     * `computeIfAbsent` opens at most one database per email while it stays cached.
     */
    private val tenantDbs = ConcurrentHashMap<String, KeikoDatabase>()

    @Serializable
    data class TenantRow(
        val id: String = "", val email: String = "", val uid: String = "", val nama: String = "", val phone: String = "",
        val type: String = "", val expired: String = "", val password: String = "",
    ) {
        // The password hash is not copied into the model.
        fun toModel() = UsersMasterModel(email, uid, nama, type, expired, phone)
    }

    /** Baris tenant dari seed/Batch; password polos (di-hash saat disimpan). */
    @Serializable
    data class TenantSeed(
        val email: String = "", val password: String? = null, val nama: String? = null, val phone: String? = null,
        val type: String? = null, val expired: String? = null, val uid: String? = null,
    )

    @Serializable
    data class OcrConfigRow(
        val id: String = "", val apiKey: String = "", val model: String = "", val providers: String = "",
        val baseUrl: String = "", val isActive: Boolean = true,
    )

    /**
     * Stores the owning email beside the config; the row id is "email|configId".
     */
    @Serializable
    private data class OcrConfigSimpan(val id: String = "", val email: String = "", val row: OcrConfigRow = OcrConfigRow())

    @Serializable
    data class SupportAdmin(val id: String = "", val email: String = "", val nama: String = "", val password: String = "")

    @Serializable
    data class LicenseToken(val licenseToken: String, val type: String, val expired: String)

    @Serializable
    data class Promotion(val id: String = "", val kodePromo: String = "", val email: String = "", val waktu: Long = 0)

    inner class PromotionDao {
        fun getByKodePromo(kode: String) = db.semua<Promotion>().firstOrNull { it.kodePromo == kode }
        /**
         * The promo code is used as the row id as well as `kodePromo`.
         */
        fun catat(kode: String, email: String) = db.simpan(Promotion(kode, kode, email, System.currentTimeMillis()))
    }

    /**
     * The last instance constructed becomes `aktif`.
     */
    init { aktif = this }

    /**
     * Scans every tenant row for the email.
     */
    private fun tenantRow(email: String) = db.semua<TenantRow>(UM).firstOrNull { it.email == email }

    fun getAllTenants(): List<UsersMasterModel> = db.semua<TenantRow>(UM).map { it.toModel() }

    fun getTenant(email: String): UsersMasterModel? = tenantRow(email)?.toModel()

    /** Tenant yang berubah sesudah `since` (ms). */
    fun tenantsSince(since: Long): List<UsersMasterModel> =
        db.semuaBaris(UM, since).map { snr.keikopos.db.jsonData.decodeFromJsonElement(TenantRow.serializer(), it.data).toModel() }

    /**
     * Null when the tenant is missing or the hash differs.
     */
    fun validateLogin(email: String, password: String): UsersMasterModel? =
        tenantRow(email)?.takeIf { it.password == hashPassword(password) }?.toModel()

    fun register(email: String, password: String, nama: String, phone: String, type: String, expired: String): UsersMasterModel {
        // The id and email are both the email; a new random uid is generated on each call.
        db.simpan(TenantRow(email, email, UUID.randomUUID().toString(), nama, phone, type, expired, hashPassword(password)), UM)
        // Opens the tenant database, creating its folder, right after registration.
        getTenantDb(email)
        // The `!!` relies on the row just saved being readable.
        return getTenant(email)!!
    }

    /** Mendaftarkan atau memperbarui tenant; field null dibiarkan. */
    fun upsertTenant(seed: TenantSeed) {
        // New tenants start with id = email and a uid taken from the seed or generated at random.
        // For them, null seed fields become empty strings.
        val ada = tenantRow(seed.email) ?: TenantRow(seed.email, seed.email, seed.uid ?: UUID.randomUUID().toString())
        db.simpan(
            ada.copy(
                nama = seed.nama ?: ada.nama, phone = seed.phone ?: ada.phone, type = seed.type ?: ada.type,
                expired = seed.expired ?: ada.expired, password = seed.password?.let(::hashPassword) ?: ada.password,
            ),
            UM,
        )
    }

    /**
     * False when the email has no tenant row.
     */
    fun setPassword(email: String, password: String): Boolean =
        tenantRow(email)?.let { db.simpan(it.copy(password = hashPassword(password)), UM) } != null

    fun setSubscription(email: String, type: String, expired: String): Boolean =
        tenantRow(email)?.let { db.simpan(it.copy(type = type, expired = expired), UM) } != null

    /** Baris registry dihapus dan database ditutup; file tenant dibiarkan. */
    fun deleteTenant(email: String): Boolean {
        // The cached handle is closed before the row is removed. The tenant's folder and files
        // remain on disk.
        closeTenantDb(email)
        return db.hapusBaris(UM, email)
    }

    /**
     * Signs "email|type|expired" with the same key used for auth tokens.
     */
    fun refreshLicenseToken(email: String): LicenseToken? =
        tenantRow(email)?.let { LicenseToken(tandatangani("${it.email}|${it.type}|${it.expired}"), it.type, it.expired) }

    fun tenantFolder(email: String) = File(baseDir, email.replace("@", "_").replace(".", "_"))

    fun getTenantDb(email: String): KeikoDatabase? {
        // An unknown email returns null without creating a folder or file.
        if (tenantRow(email) == null) return null
        return tenantDbs.computeIfAbsent(email) {
            KeikoDatabase(File(tenantFolder(email).apply { mkdirs() }, "keikopos.db").path)
        }
    }

    fun closeTenantDb(email: String) {
        // Later `getTenantDb` calls reopen the file.
        tenantDbs.remove(email)?.close()
    }

    /** Mengganti registry.db dengan file lain (sudah lolos cek integritas). */
    @Synchronized
    fun gantiRegistry(file: File) {
        // `@Synchronized` keeps two replacements from interleaving the close, copy and reopen.
        db.close()
        file.copyTo(registryFile, overwrite = true)
        db = KeikoDatabase(registryFile.path)
    }

    /**
     * Only active configs of the email, ordered by id as strings.
     */
    fun getOcrConfigs(email: String): List<OcrConfigRow> =
        db.semua<OcrConfigSimpan>(OCR).filter { it.email == email && it.row.isActive }.map { it.row }.sortedBy { it.id }

    fun getAllOcrConfigs(email: String): List<OcrConfigRow> =
        db.semua<OcrConfigSimpan>(OCR).filter { it.email == email }.map { it.row }.sortedBy { it.id }

    fun replaceOcrConfigs(email: String, rows: List<OcrConfigRow>) {
        // Replacing means deleting all of the email's configs and then saving `rows`, so configs
        // left out of `rows` disappear.
        db.semua<OcrConfigSimpan>(OCR).filter { it.email == email }.forEach { db.hapusBaris(OCR, it.id) }
        rows.forEachIndexed { i, r ->
            val row = if (r.id.isBlank()) r.copy(id = "%03d".format(i + 1)) else r
            db.simpan(OcrConfigSimpan("$email|${row.id}", email, row), OCR)
        }
    }

    fun promotionDao() = PromotionDao()

    /**
     * The admin's id is the email.
     */
    fun addSupportAdmin(email: String, password: String, nama: String) =
        db.simpan(SupportAdmin(email, email, nama, hashPassword(password)))

    /**
     * Returned copies have blank passwords.
     */
    fun getSupportAdmins(): List<SupportAdmin> = db.semua<SupportAdmin>().map { it.copy(password = "") }

    fun validateSupportLogin(email: String, password: String): Boolean =
        db.semua<SupportAdmin>().any { it.email == email && it.password == hashPassword(password) }

    /** Menyimpan baris ke tabel entitas tenant dalam satu transaksi; mengembalikan kuncinya. */
    suspend fun save(email: String, entitas: String, rows: List<JsonObject>): List<String> {
        // An unknown tenant raises IllegalStateException, which `terimaBatch` answers as 500
        // rather than 400.
        val tenantDb = getTenantDb(email) ?: throw IllegalStateException("Tenant tidak dikenal: $email")
        // `tabel(entitas)` is called before, and outside, the write transaction.
        tenantDb.tabel(entitas)
        // All rows share one transaction: any failure rolls every row back. Keys come back in
        // input order.
        return dalamTransaksiTulis(tenantDb) { rows.map { tenantDb.simpanBaris(entitas, it) } }
    }

    companion object {
        private const val UM = "UsersMaster"
        private const val OCR = "OcrConfig"

        /** Registry yang sedang berjalan, bagi handler admin yang tidak menerimanya. */
        lateinit var aktif: RegistryService

        /** Nilai isSynced/synced untuk baris yang ditulis di server: sudah ada di host. */
        fun isSyncedMasukHost(email: String): Int = 1
    }
}
