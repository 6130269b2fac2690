/*
 * Typed DAOs over the entity tables. Each query loads the whole table through db.semua and then
 * filters, sorts, counts or pages it in memory, so the cost grows with table size. Writes go
 * through db.simpan, which merges fields into the stored JSON and keys the row by id, else noTrx,
 * else kode. The functions at the end turn return and transfer details into StockDao.tambah calls,
 * and each call reads and then rewrites one Stock row. User, Perusahaan and HakAkses come back as
 * raw JsonObject.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*
import snr.keikopos.db.semua
import snr.keikopos.db.simpan

// DAO: kueri satu baris di atas tabel entitas; penyaringan di memori.

private fun cocok(query: String, vararg nilai: String) =
    query.isBlank() || nilai.any { it.contains(query.trim(), ignoreCase = true) }

/** Satu halaman (LIMIT/OFFSET); nilai negatif atau di luar Int tidak melempar. */
fun <T> List<T>.halaman(limit: Long, offset: Long) =
    drop(offset.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()).take(limit.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())

class TenantInfoDao(private val db: KeikoDatabase) {
    // Reads the TenantInfo table; periksaIntegritas uses this as its test query.
    fun selectAll() = db.semua<TenantInfo>()
}

class BarangDao(private val db: KeikoDatabase) {
    /**
     * Active means isDeleted == 0 exactly; a row with any other value is left out.
     */
    fun selectAllAktif() = db.semua<Barang>().filter { it.isDeleted == 0 }
    /**
     * Every non-blank term must match kode or nama, case-insensitively after trimming: terms
     * "gula" and "500" match "Gula 500g" but not "Gula 1kg". A blank tipe skips the type test.
     * Sorting by kode keeps the pages stable.
     */
    private fun vBarangFiltered(p1: String, p2: String, p3: String, p4: String, tipe: String) =
        selectAllAktif().filter { b ->
            listOf(p1, p2, p3, p4).filter { it.isNotBlank() }.all { cocok(it, b.kode, b.nama) } &&
                (tipe.isBlank() || b.tipeProduk == tipe)
        }.sortedBy { it.kode }
    /**
     * Uses the same filter as the paged query, so the total agrees with the pages.
     */
    fun selectVBarangFilteredCount(p1: String, p2: String, p3: String, p4: String, tipe: String) =
        vBarangFiltered(p1, p2, p3, p4, tipe).size.toLong()
    /**
     * limit 10 with offset 20 returns items 21–30. halaman clamps a negative offset or limit to 0
     * and caps values at Int.MAX_VALUE instead of throwing.
     */
    fun selectVBarangFilteredPaged(p1: String, p2: String, p3: String, p4: String, tipe: String, limit: Int, offset: Long) =
        vBarangFiltered(p1, p2, p3, p4, tipe).halaman(limit.toLong(), offset)
    /**
     * Non-blank product types of active items only, with duplicates removed and sorted.
     */
    fun selectDistinctTipeProduk() = selectAllAktif().map { it.tipeProduk }.filter { it.isNotBlank() }.distinct().sorted()
    fun countAll() = selectAllAktif().size.toLong()
    /**
     * Matches any of kode, nama or barcode, and a blank query returns every active item. Unlike
     * vBarangFiltered, the result is unsorted.
     */
    fun selectFiltered(query: String) = selectAllAktif().filter { cocok(query, it.kode, it.nama, it.barcode) }
    fun selectFilteredCount(query: String) = selectFiltered(query).size.toLong()
    /**
     * Searches active items only, so a deleted item with this kode gives null.
     */
    fun selectByKode(kode: String) = selectAllAktif().firstOrNull { it.kode == kode }
    /**
     * Barang has no noTrx, so a blank id falls back to kode: Barang(id="", kode="B01") is stored
     * under "B01".
     */
    fun upsert(barang: Barang) = db.simpan(barang)
}

class StockDao(private val db: KeikoDatabase) {
    fun selectAll() = db.semua<Stock>()
    /**
     * Stock rows whose kode is in the list, in table order.
     */
    fun selectByKodeList(codes: List<String>) = selectAll().filter { it.kode in codes }
    /** Mengubah qty stok (kode, lokasi); baris yang belum ada mulai dari 0. */
    fun tambah(kode: String, lokasi: String, delta: Double) {
        // Finds the row by kode and lokasi, not by id. A missing pair starts a new row with id
        // "kode@lokasi", for example "BR1@GUDANG", and qty 0.
        val ada = selectAll().firstOrNull { it.kode == kode && it.lokasi == lokasi } ?: Stock("$kode@$lokasi", kode, lokasi)
        // Nothing stops qty going below zero: qty 5 with delta -8 stores -3.
        db.simpan(ada.copy(qty = ada.qty + delta))
    }
}

class BarangVarianDao(private val db: KeikoDatabase) {
    /**
     * Filters by kode. BarangHargaCustomerDao below filters by kodeBarang instead.
     */
    fun selectByKodeList(codes: List<String>) = db.semua<BarangVarian>().filter { it.kode in codes }
}

class BatchStockDao(private val db: KeikoDatabase) {
    fun selectByKodeList(codes: List<String>) = db.semua<BatchStock>().filter { it.kode in codes }
}

class BarangUnitDao(private val db: KeikoDatabase) {
    fun selectByKodeList(codes: List<String>) = db.semua<BarangUnit>().filter { it.kode in codes }
}

class SupplierDao(private val db: KeikoDatabase) {
    fun selectByKodeList(codes: List<String>) = db.semua<Supplier>().filter { it.kode in codes }
}

class CustomerTypeDao(private val db: KeikoDatabase) {
    fun selectAllList() = db.semua<CustomerType>()
}

class BarangHargaCustomerDao(private val db: KeikoDatabase) {
    fun selectByKodeList(codes: List<String>) = db.semua<BarangHargaCustomer>().filter { it.kodeBarang in codes }
}

class CustomerDao(private val db: KeikoDatabase) {
    /**
     * Customer has no isDeleted, so every row is searched. A blank query returns all rows, sorted
     * by kode.
     */
    private fun selectFiltered(query: String) = db.semua<Customer>().filter { cocok(query, it.kode, it.nama) }.sortedBy { it.kode }
    fun selectById(id: String) = db.semua<Customer>().firstOrNull { it.id == id }
    fun selectByKode(kode: String) = db.semua<Customer>().firstOrNull { it.kode == kode }
    fun selectFilteredCount(query: String) = selectFiltered(query).size.toLong()
    /**
     * Pages are cut from the kode-sorted list, with halaman clamping negative or oversized values.
     */
    fun selectFilteredPaged(query: String, limit: Long, offset: Long) = selectFiltered(query).halaman(limit, offset)
}

class BoundedDeviceDao(private val db: KeikoDatabase) {
    fun selectAll() = db.semua<BoundedDevice>()
    fun selectByDeviceId(deviceId: String) = selectAll().firstOrNull { it.deviceId == deviceId }
    fun selectByTerminalId(terminalId: String) = selectAll().firstOrNull { it.terminalId == terminalId }
    fun selectByHardwareId(hardwareId: String) = selectAll().firstOrNull { it.hardwareId == hardwareId }
    /**
     * Counts every row with this hardwareId, active or not.
     */
    fun countByHardwareId(hardwareId: String) = selectAll().count { it.hardwareId == hardwareId }
    /**
     * Only isActive == 1 counts; 0 and any other value do not.
     */
    fun countActive() = selectAll().count { it.isActive == 1 }
    /**
     * BoundedDevice has no noTrx or kode, so saving one with a blank id throws PermintaanSalah.
     */
    fun upsert(device: BoundedDevice) = db.simpan(device)
}

class BeliDao(private val db: KeikoDatabase) {
    fun selectAllHeads() = db.semua<BeliHead>()
    /**
     * Head list with deleted rows (isDeleted != 0) removed; selectAllHeads keeps them.
     */
    fun selectAllHeadList() = selectAllHeads().filter { it.isDeleted == 0 }
    fun selectAllHeadIds() = selectAllHeadList().map { it.noTrx }
    fun countHeadAktif() = selectAllHeadList().size.toLong()
    /**
     * Searches deleted heads too.
     */
    fun selectHeadByNoTrx(noTrx: String) = selectAllHeads().firstOrNull { it.noTrx == noTrx }
    /**
     * BeliHead has no id field, so its row is keyed by noTrx.
     */
    fun upsertHead(head: BeliHead) = db.simpan(head)
    fun selectDetailsByNoTrx(noTrx: String) = db.semua<BeliDetail>().filter { it.noTrx == noTrx }
    /**
     * Same details with deleted rows removed.
     */
    fun selectDetailsByNoTrxAktif(noTrx: String) = selectDetailsByNoTrx(noTrx).filter { it.isDeleted == 0 }
    /**
     * Each detail is a separate write with its own diubah; there is no transaction here.
     */
    fun upsertDetails(details: List<BeliDetail>) = details.forEach { db.simpan(it) }
}

class JualDao(private val db: KeikoDatabase) {
    fun selectAllHeads() = db.semua<JualHead>()
    /**
     * Active heads only; JualDao offers no active-only detail query.
     */
    fun selectAllHeadList() = selectAllHeads().filter { it.isDeleted == 0 }
    fun countHeadAktif() = selectAllHeadList().size.toLong()
    fun selectHeadByNoTrx(noTrx: String) = selectAllHeads().firstOrNull { it.noTrx == noTrx }
    fun upsertHead(head: JualHead) = db.simpan(head)
    fun selectDetailsByNoTrx(noTrx: String) = db.semua<JualDetail>().filter { it.noTrx == noTrx }
    fun upsertDetails(details: List<JualDetail>) = details.forEach { db.simpan(it) }
}

class ReturJualDao(private val db: KeikoDatabase) {
    /**
     * ReturJualHead is keyed by id, falling back to noTrx when id is blank.
     */
    fun selectHeadByNoTrx(noTrx: String) = db.semua<ReturJualHead>().firstOrNull { it.noTrx == noTrx }
    fun selectDetailsByNoTrx(noTrx: String) = db.semua<ReturJualDetail>().filter { it.noTrx == noTrx }
    fun upsertHead(head: ReturJualHead) = db.simpan(head)
}

class TransferStockDao(private val db: KeikoDatabase) {
    /**
     * Looks the head up by id, while details are matched by noTrx.
     */
    fun selectHeadById(id: String) = db.semua<TransferStockHead>().firstOrNull { it.id == id }
    fun selectDetailsByNoTrx(noTrx: String) = db.semua<TransferStockDetail>().filter { it.noTrx == noTrx }
    fun upsertHead(head: TransferStockHead) = db.simpan(head)
    fun upsertDetails(details: List<TransferStockDetail>) = details.forEach { db.simpan(it) }
}

class BiayaOperasionalDao(private val db: KeikoDatabase) {
    fun selectById(id: String) = db.semua<BiayaOperasional>().firstOrNull { it.id == id }
    fun upsert(biaya: BiayaOperasional) = db.simpan(biaya)
}

// User, Perusahaan dan HakAkses dibaca utuh, dengan setiap field yang dikirim.
class UserDao(private val db: KeikoDatabase) {
    /**
     * Raw objects, so every stored field is returned, ordered by diubah and then id.
     */
    fun getAllUsers() = db.semuaBaris("User").map { it.data }
}

class PerusahaanDao(private val db: KeikoDatabase) {
    /**
     * The row with the earliest write; null when the table is empty.
     */
    fun getPerusahaan() = db.semuaBaris("Perusahaan").firstOrNull()?.data
}

class HakAksesDao(private val db: KeikoDatabase) {
    /**
     * Every HakAkses row as stored, ordered by diubah and then id.
     */
    fun getAllHakAkses() = db.semuaBaris("HakAkses").map { it.data }
}

/** Mengembalikan stok retur jual (restore): qty tiap detail ditambahkan ke stok. */
fun applyStockForReturJualUndelete(details: List<ReturJualDetail>, stockDao: StockDao) =
    details.forEach { stockDao.tambah(it.kodeBarang, it.lokasi, it.qty) }

/** Kembaran hapus: qty tiap detail retur dikeluarkan lagi dari stok. */
fun applyStockForReturJualDelete(details: List<ReturJualDetail>, stockDao: StockDao) =
    details.forEach { stockDao.tambah(it.kodeBarang, it.lokasi, -it.qty) }

/** Membatalkan detail lama yang hidup lalu menerapkan detail baru yang hidup (asal minus, tujuan plus). */
fun trTransferStock_AllInOne(new: List<TransferStockDetail>, old: List<TransferStockDetail>, stockDao: StockDao) {
    // arah +1 moves qty from lokasiAsal to lokasiTujuan, and -1 moves it back.
    fun terapkan(d: TransferStockDetail, arah: Double) {
        stockDao.tambah(d.kodeBarang, d.lokasiAsal, -d.qty * arah)
        stockDao.tambah(d.kodeBarang, d.lokasiTujuan, d.qty * arah)
    }
    // The old movement is undone before the new one is applied. For old qty 3 and new qty 5 from A
    // to B, A gets +3 then -5, a net -2, and B gets a net +2. Deleted details are skipped in both
    // lists, so marking a detail deleted undoes its movement.
    old.filter { it.isDeleted == 0 }.forEach { terapkan(it, -1.0) }
    new.filter { it.isDeleted == 0 }.forEach { terapkan(it, 1.0) }
}
