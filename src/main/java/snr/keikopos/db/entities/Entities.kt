/*
 * Serializable row classes, one per table. By default a class's simple name is also its table
 * name. Every field has a default, so with coerceInputValues a missing field or a null in a
 * non-null field decodes to the default. A row's key comes from id, else noTrx, else kode, so
 * classes that have id are keyed by it unless it is blank. isDeleted is an Int where only 0 counts
 * as active in the DAOs.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

// Satu kelas per tabel; hanya field yang dibaca server. Field lain di JSON tetap tersimpan.

@Serializable
data class Barang(
    val id: String = "", val kode: String = "", val nama: String = "", val barcode: String = "",
    val tipeProduk: String = "", val supplier: String? = null, val harga: Double = 0.0,
    val isDeleted: Int = 0, val rowVersion: Long = 0,
)

/**
 * StockDao.tambah gives new rows the id "kode@lokasi". qty is a Double and may be negative.
 */
@Serializable
data class Stock(val id: String = "", val kode: String = "", val lokasi: String = "", val qty: Double = 0.0)

@Serializable
data class BarangVarian(val id: String = "", val kode: String = "", val nama: String = "", val barcode: String = "", val qty: Double = 0.0)

@Serializable
data class BarangUnit(val id: String = "", val kode: String = "", val nama: String = "", val barcode: String = "", val qty: Double = 0.0)

@Serializable
data class BatchStock(val id: String = "", val kode: String = "", val nama: String = "", val barcode: String = "", val qty: Double = 0.0)

@Serializable
data class BarangHargaCustomer(val id: String = "", val kodeBarang: String = "", val customerTypeId: String = "", val harga: Double = 0.0)

@Serializable
data class Supplier(val id: String = "", val kode: String = "", val nama: String? = null, val saldo: Double = 0.0)

@Serializable
data class CustomerType(val id: String = "", val nama: String = "")

@Serializable
data class Customer(val id: String = "", val kode: String = "", val nama: String = "", val saldo: Double = 0.0)

/**
 * No id field, so the row is keyed by noTrx, and saving with a blank noTrx throws.
 */
@Serializable
data class BeliHead(
    val noTrx: String = "", val tanggal: String = "", val supplier: String = "", val userId: String = "",
    val total: Double = 0.0, val bayar: Double = 0.0, val rowVersion: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0,
)

/**
 * Keyed by noTrx like BeliHead; customer takes the place of supplier.
 */
@Serializable
data class JualHead(
    val noTrx: String = "", val tanggal: String = "", val customer: String = "", val userId: String = "",
    val total: Double = 0.0, val bayar: Double = 0.0, val rowVersion: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0,
)

/**
 * Keyed by id. Details with blank ids fall back to noTrx, so blank-id details of one transaction
 * share a key and overwrite each other.
 */
@Serializable
data class BeliDetail(
    val id: String = "", val noTrx: String = "", val kodeBarang: String = "", val namaBarang: String = "",
    val qty: Double = 0.0, val harga: Double = 0.0, val lokasi: String = "",
    val rowVersion: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0,
)

/**
 * The quantity is qtyJual here, while BeliDetail uses qty.
 */
@Serializable
data class JualDetail(
    val id: String = "", val noTrx: String = "", val kodeBarang: String = "", val namaBarang: String = "",
    val qtyJual: Double = 0.0, val harga: Double = 0.0, val lokasi: String = "",
    val rowVersion: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0,
)

@Serializable
data class ReturJualHead(val id: String = "", val noTrx: String = "", val rowVersion: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0)

@Serializable
data class ReturJualDetail(val id: String = "", val noTrx: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val lokasi: String = "")

/**
 * Uses updatedAt where the other heads use rowVersion.
 */
@Serializable
data class TransferStockHead(val id: String = "", val noTrx: String = "", val updatedAt: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0)

/**
 * lokasiAsal loses qty and lokasiTujuan gains it when trTransferStock_AllInOne applies the detail.
 */
@Serializable
data class TransferStockDetail(
    val id: String = "", val noTrx: String = "", val kodeBarang: String = "", val qty: Double = 0.0,
    val lokasiAsal: String = "", val lokasiTujuan: String = "", val updatedAt: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0,
)

/**
 * The JSON key is "synced", not "isSynced" as in the other classes.
 */
@Serializable
data class BiayaOperasional(val id: String = "", val nama: String = "", val rowVersion: Long = 0, val isDeleted: Int = 0, val synced: Int = 0)

/**
 * countActive counts isActive == 1. The reset handler keeps the row but sets hardwareId to "" and
 * isActive to 0. The id field is the only key, so it must not be blank.
 */
@Serializable
data class BoundedDevice(
    val id: String = "", val deviceId: String = "", val terminalId: String = "", val hardwareId: String = "",
    val scope: String = "", val branch: String = "", val isActive: Int = 0,
)

/**
 * Returns the same instance.
 */
fun BoundedDevice.toModel(): BoundedDevice = this

/**
 * Only the id is read.
 */
@Serializable
data class TenantInfo(val id: String = "")
