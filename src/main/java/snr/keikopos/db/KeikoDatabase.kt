/*
 * Keeps every entity as JSON text in its own SQLite table with the columns id, data and diubah,
 * all behind one JDBC connection that every access locks. Writes go through simpanBaris. It reads
 * the stored row, lays the new fields over it and stamps a strictly rising diubah, so
 * semuaBaris(sejak) returns later writes in the order they were made. The typed semua and simpan
 * convert through jsonData. Table names are checked by periksaNamaTabel and created on first use
 * by tabel. The DAO factories wrap this same instance.
 */
package snr.keikopos.db

import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import snr.keikopos.db.dao.*
import java.sql.Connection
import java.sql.DriverManager

/** JSON dipakai untuk kolom `data`: kelas entitas hanya membaca field yang dikenalnya. */
val jsonData = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true; coerceInputValues = true }

/**
 * Table names are put into quoted SQL identifiers, so the whole name must match: "Barang" passes,
 * while "Barang;x" and "" fail, because + needs at least one character.
 */
private val namaSah = Regex("[A-Za-z0-9_]+")

/** Nama tabel atau baris yang tidak sah; dijawab 400 oleh handler. */
class PermintaanSalah(pesan: String) : IllegalArgumentException(pesan)

/**
 * Returns the name unchanged, or throws PermintaanSalah, which the handlers answer with 400.
 */
fun periksaNamaTabel(nama: String): String =
    if (namaSah.matches(nama)) nama else throw PermintaanSalah("Nama entitas tidak sah: $nama")

/** Kunci baris: id, else noTrx, else kode. */
fun kunciBaris(baris: JsonObject): String =
    listOf("id", "noTrx", "kode").firstNotNullOfOrNull { k ->
        (baris[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    } ?: throw PermintaanSalah("Baris tanpa id, noTrx atau kode")

/** Satu baris tersimpan: kunci, waktu tulis terakhir (ms) dan isinya. */
class BarisTersimpan(val id: String, val diubah: Long, val data: JsonObject)

/** Satu file SQLite; tiap entitas satu tabel (id, data JSON, diubah). */
class KeikoDatabase(val path: String) {
    // One connection for the whole file. Every method that touches it holds synchronized(conn), so
    // statements from different threads never interleave.
    private val conn: Connection = DriverManager.getConnection("jdbc:sqlite:$path")
    // Names for which CREATE TABLE has already run in this instance, so tabel sends the DDL only
    // once per name per instance.
    private val tabelAda = mutableSetOf<String>()
    // Last diubah handed out. It is held only in memory, so after a restart it starts at 0 and the
    // clock alone sets the next stamp.
    private var diubahTerakhir = 0L
    val kunciTulis = Mutex()

    fun close() = synchronized(conn) { conn.close() }

    // Binds the values to placeholders 1, 2, … in order and runs the query. The statement and the
    // ResultSet close when baca returns, so baca must read everything it needs inside the lambda.
    fun <T> sql(perintah: String, vararg nilai: Any?, baca: (java.sql.ResultSet) -> T): T = synchronized(conn) {
        conn.prepareStatement(perintah).use { st ->
            nilai.forEachIndexed { i, v -> st.setObject(i + 1, v) }
            st.executeQuery().use(baca)
        }
    }

    // Returns the affected row count from executeUpdate.
    fun ubah(perintah: String, vararg nilai: Any?): Int = synchronized(conn) {
        conn.prepareStatement(perintah).use { st ->
            nilai.forEachIndexed { i, v -> st.setObject(i + 1, v) }
            st.executeUpdate()
        }
    }

    /** Mulai, commit atau rollback transaksi pada koneksi ini. */
    fun transaksi(langkah: String) = synchronized(conn) {
        // Any step other than "mulai" or "commit" rolls back. The lock is held only per call, so
        // between "mulai" and "commit" every statement any thread sends on this connection joins
        // the open transaction.
        when (langkah) {
            "mulai" -> conn.autoCommit = false
            "commit" -> { conn.commit(); conn.autoCommit = true }
            else -> { conn.rollback(); conn.autoCommit = true }
        }
    }

    // Validation runs before any SQL. The synchronized block is reentrant, so calling ubah inside
    // it does not deadlock.
    fun tabel(nama: String): String {
        periksaNamaTabel(nama)
        synchronized(conn) {
            if (nama !in tabelAda) {
                // daftarTabel finds tables by the text "diubah INTEGER" in this definition, so
                // changing the column type here would hide them.
                ubah("CREATE TABLE IF NOT EXISTS \"$nama\"(id TEXT PRIMARY KEY, data TEXT NOT NULL, diubah INTEGER NOT NULL)")
                tabelAda += nama
            }
        }
        return nama
    }

    // Only tables created by tabel match the LIKE. The VersiTerakhir table, for example, has no
    // diubah column and is left out.
    fun daftarTabel(): List<String> =
        sql("SELECT name FROM sqlite_master WHERE type = 'table' AND sql LIKE '%diubah INTEGER%' ORDER BY name") { rs ->
            buildList { while (rs.next()) add(rs.getString(1)) }
        }

    // The default of -1 returns every row, because diubah is a millisecond clock value. Passing
    // the last diubah seen returns only later writes, ordered by diubah and then id. Going through
    // tabel creates an empty table for an unknown entity name.
    fun semuaBaris(nama: String, sejak: Long = -1): List<BarisTersimpan> =
        sql("SELECT id, diubah, data FROM \"${tabel(nama)}\" WHERE diubah > ? ORDER BY diubah, id", sejak) { rs ->
            buildList {
                // A data value that is not a JSON object throws here.
                while (rs.next()) add(BarisTersimpan(rs.getString(1), rs.getLong(2), jsonData.parseToJsonElement(rs.getString(3)).jsonObject))
            }
        }

    // Returns null when no row has this key.
    fun baris(nama: String, id: String): JsonObject? =
        sql("SELECT data FROM \"${tabel(nama)}\" WHERE id = ?", id) { rs ->
            if (rs.next()) jsonData.parseToJsonElement(rs.getString(1)).jsonObject else null
        }

    /** Menggabungkan field baris di atas JSON tersimpan; mengembalikan kuncinya. */
    fun simpanBaris(nama: String, baris: JsonObject): String {
        // Works out the key before taking the lock. For example, {"id":"","noTrx":"J1"} skips the
        // blank id and is keyed "J1"; with none of the three keys present it throws
        // PermintaanSalah.
        val id = kunciBaris(baris)
        // The read, merge and write share one lock, so two saves of the same key cannot drop each
        // other's fields.
        synchronized(conn) {
            // Incoming fields win and stored fields that are left out are kept: stored
            // {"id":"A","harga":5,"x":1} plus {"id":"A","harga":7} gives
            // {"id":"A","harga":7,"x":1}. Leaving a field out never removes it.
            val gabung = JsonObject((baris(nama, id) ?: JsonObject(emptyMap())) + baris)
            // Waktu tulis naik tegas, agar tarikan /Changes urut sesuai tulisan.
            diubahTerakhir = maxOf(System.currentTimeMillis(), diubahTerakhir + 1)
            // INSERT OR REPLACE replaces the whole row for this id, including its diubah.
            ubah("INSERT OR REPLACE INTO \"${tabel(nama)}\"(id, data, diubah) VALUES (?, ?, ?)", id, gabung.toString(), diubahTerakhir)
        }
        return id
    }

    // True only if a row was deleted. Nothing of the row is kept, so semuaBaris(sejak) cannot
    // report the deletion.
    fun hapusBaris(nama: String, id: String): Boolean = ubah("DELETE FROM \"${tabel(nama)}\" WHERE id = ?", id) > 0

    // Fields missing from a row take the class defaults, and unknown fields are ignored, as
    // jsonData is set up to do.
    fun <T> semua(nama: String, serializer: KSerializer<T>): List<T> =
        semuaBaris(nama).map { jsonData.decodeFromJsonElement(serializer, it.data) }

    // Saving through simpanBaris merges, so stored fields the class does not declare survive the
    // write.
    fun <T> simpan(nama: String, serializer: KSerializer<T>, nilai: T) {
        simpanBaris(nama, jsonData.encodeToJsonElement(serializer, nilai).jsonObject)
    }

    // Each call builds a new DAO that holds only this database reference.
    fun tenantInfoDao() = TenantInfoDao(this)
    fun barangDao() = BarangDao(this)
    fun stockDao() = StockDao(this)
    fun barangVarianDao() = BarangVarianDao(this)
    fun batchStockDao() = BatchStockDao(this)
    fun barangUnitDao() = BarangUnitDao(this)
    fun supplierDao() = SupplierDao(this)
    fun customerTypeDao() = CustomerTypeDao(this)
    fun barangHargaCustomerDao() = BarangHargaCustomerDao(this)
    fun customerDao() = CustomerDao(this)
    fun boundedDeviceDao() = BoundedDeviceDao(this)
    fun beliDao() = BeliDao(this)
    fun jualDao() = JualDao(this)
    fun returJualDao() = ReturJualDao(this)
    fun transferStockDao() = TransferStockDao(this)
    fun biayaOperasionalDao() = BiayaOperasionalDao(this)
    fun userDao() = UserDao(this)
    fun perusahaanDao() = PerusahaanDao(this)
    fun hakAksesDao() = HakAksesDao(this)
}

/** Semua baris tabel bernama kelas entitasnya. */
inline fun <reified T> KeikoDatabase.semua(nama: String = T::class.simpleName!!): List<T> = semua(nama, serializer<T>())

/**
 * The table name defaults to the class's simple name, the same default semua<T>() uses, so values
 * written here read back there.
 */
inline fun <reified T> KeikoDatabase.simpan(nilai: T, nama: String = T::class.simpleName!!) = simpan(nama, serializer<T>(), nilai)

class DatabaseBuilder(private val path: String) {
    fun build() = KeikoDatabase(path)
}

fun getDatabaseBuilder(path: String) = DatabaseBuilder(path)

/** Cek integritas file unggahan: kosong atau bukan SQLite melempar. */
fun periksaIntegritas(file: java.io.File) {
    // An empty file would open as a new, empty SQLite database, so it is rejected before opening.
    require(file.length() > 0) { "file kosong" }
    // A file that is not SQLite fails on the query, and the connection is closed in every case.
    // Reading goes through tabel, so a valid SQLite file with no TenantInfo table passes and gains
    // an empty one.
    getDatabaseBuilder(file.path).build().run { try { tenantInfoDao().selectAll() } finally { close() } }
}

/**
 * Returns null for a missing key, a nested object or array, or a JSON null.
 */
fun JsonObject.teks(kunci: String): String? = (this[kunci] as? JsonPrimitive)?.contentOrNull
