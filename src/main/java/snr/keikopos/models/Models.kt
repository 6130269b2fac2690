/*
 * Request and response shapes for the HTTP handlers. A model with the same fields as an entity is
 * a typealias of it, and its toModel function returns the same object. User, Perusahaan and
 * HakAkses models are raw JsonObject, so every stored field passes through untouched.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import snr.keikopos.db.entities.*

@Serializable
data class GenericResponse(val success: Boolean, val message: String)

/**
 * Missing fields decode to "" rather than failing.
 */
@Serializable
data class LoginRequest(val email: String = "", val password: String = "")

/** Data tenant di registry; kata sandi tidak pernah ikut. */
@Serializable
data class UsersMasterModel(
    val email: String? = null, val uid: String? = null, val nama: String? = null,
    val type: String? = null, val expired: String? = null, val phone: String? = null,
)

/**
 * Every field has a default, so a failure reply can carry only success and message, with the lists
 * left empty.
 */
@Serializable
data class LoginBootstrapResponse(
    val success: Boolean = false, val message: String? = null, val token: String? = null,
    val user: UsersMasterModel? = null, val users: List<UserModel> = emptyList(),
    val perusahaan: List<PerusahaanModel> = emptyList(), val hakAkses: List<HakAksesModel> = emptyList(),
    val needSync: Boolean = false, val hasAdmin: Boolean = false,
)

/**
 * A purchase header with its detail lines. A missing head or details decodes to an empty BeliHead
 * or an empty list.
 */
@Serializable
data class BeliTransactionDto(val head: BeliHead = BeliHead(), val details: List<BeliDetail> = emptyList())

/**
 * Defaults are a blank query and type, 50 items and offset 0. offset is a Long while limit is an
 * Int.
 */
@Serializable
data class KatalogHalamanRequest(val query: String = "", val tipeProduk: String = "", val limit: Int = 50, val offset: Long = 0)

@Serializable
data class HargaPelangganBaris(val kodeBarang: String, val namaCustomerType: String, val harga: Double)

/**
 * One catalogue page together with the stock, variant, batch, unit and customer-price rows for its
 * items, and supplier names keyed in a map.
 */
@Serializable
data class KatalogHalamanResponse(
    val total: Long, val items: List<Barang>, val kategoriProduk: List<String>,
    val stockRows: List<StockModel>, val varianRows: List<BarangVarianModel>, val batchRows: List<BatchStockModel>,
    val unitRows: List<BarangUnitModel>, val hargaPelangganRows: List<HargaPelangganBaris>, val supplierNama: Map<String, String>,
)

// Model yang field-nya sama dengan entitasnya adalah entitas itu sendiri.
typealias StockModel = Stock
typealias BatchStockModel = BatchStock
typealias BarangVarianModel = BarangVarian
typealias BarangUnitModel = BarangUnit
typealias CustomerModel = Customer
typealias BeliHeadModel = BeliHead
typealias BeliDetailModel = BeliDetail
typealias JualDetailModel = JualDetail
/**
 * A JsonObject, so any field a user row holds is sent as it is.
 */
typealias UserModel = JsonObject
typealias PerusahaanModel = JsonObject
typealias HakAksesModel = JsonObject

/**
 * Identity: the model is the entity object itself.
 */
fun toModel(stock: Stock): StockModel = stock
fun toModel(batch: BatchStock): BatchStockModel = batch
fun toVarianModel(varian: BarangVarian): BarangVarianModel = varian
fun toUnitModel(unit: BarangUnit): BarangUnitModel = unit
fun Customer.toModel(): CustomerModel = this
fun BeliHead.toModel(): BeliHeadModel = this
fun BeliDetail.toModel(): BeliDetailModel = this
fun JualDetail.toModel(): JualDetailModel = this
fun JsonObject.toModel(): JsonObject = this
