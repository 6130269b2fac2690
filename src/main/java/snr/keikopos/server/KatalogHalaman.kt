/*
 * Returns one page of a tenant's product catalogue together with the rows a client needs to show
 * it. The handler checks auth for the email path parameter, picks the tenant database, reads a
 * KatalogHalamanRequest and normalises paging and search terms. The filtered total comes from
 * KatalogHalamanCache when cached, otherwise from a count query whose result is then stored. The
 * page's product codes drive the stock, variant, batch, unit and customer-price lookups, and all
 * results go back in one KatalogHalamanResponse.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.models.HargaPelangganBaris
import snr.keikopos.models.KatalogHalamanRequest
import snr.keikopos.models.KatalogHalamanResponse
import snr.keikopos.models.toModel
import snr.keikopos.models.toUnitModel
import snr.keikopos.models.toVarianModel

suspend fun RoutingContext.katalogHalaman(registryService: RegistryService) {
    // The non-null assertion throws if the route carries no email parameter.
    val email = call.parameters["email"]!!
    if (!call.requireValidAuth(email)) {
        call.respond(HttpStatusCode.Unauthorized)
        return
    }
    val db = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val req = try {
        call.receive<KatalogHalamanRequest>()
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond("Body harus KatalogHalamanRequest: ${e.message}")
        return
    }
    // For example, a limit of 500 becomes 200 and 0 becomes 1, while a negative offset becomes 0.
    val limit = req.limit.coerceIn(1, 200)
    val offset = max(0L, req.offset)
    val tipe = req.tipeProduk.trim()
    val raw = req.query.trim()
    // For example, "  red   shoe " gives p1 "red", p2 "shoe", and p3 and p4 empty strings; words
    // past the fourth are dropped.
    val tokens = raw.split(Regex("\\s+")).filter { it.isNotBlank() }.take(4)
    val p1 = tokens.getOrElse(0) { "" }
    val p2 = tokens.getOrElse(1) { "" }
    val p3 = tokens.getOrElse(2) { "" }
    val p4 = tokens.getOrElse(3) { "" }

    // The filtered total count is cached per tenant and filter combination
    val cacheKey = KatalogHalamanCache.kunci(email, tipe, p1, p2, p3, p4)
    // On a cache miss the count query runs and its result is stored, so the next request with the
    // same key skips the count.
    val total = KatalogHalamanCache.ambil(cacheKey) ?: db.barangDao().selectVBarangFilteredCount(
        p1, p2, p3, p4, tipe
    ).also { KatalogHalamanCache.simpan(cacheKey, it) }

    val items = db.barangDao().selectVBarangFilteredPaged(p1, p2, p3, p4, tipe, limit, offset)

    // An empty page yields no codes, and each lookup below then returns empty without a query.
    val codes = items.map { it.kode }.distinct()
    val stockRows = if (codes.isEmpty()) {
        emptyList()
    } else {
        db.stockDao().selectByKodeList(codes).map { toModel(it) }
    }
    val varianRows = if (codes.isEmpty()) {
        emptyList()
    } else {
        db.barangVarianDao().selectByKodeList(codes).map { toVarianModel(it) }
    }
    val batchRows = if (codes.isEmpty()) {
        emptyList()
    } else {
        db.batchStockDao().selectByKodeList(codes).map { toModel(it) }
    }
    val unitRows = if (codes.isEmpty()) {
        emptyList()
    } else {
        db.barangUnitDao().selectByKodeList(codes).map { toUnitModel(it) }
    }
    // Blank supplier codes are dropped, and a supplier without a name maps to its own code.
    val supplierKodes = items.mapNotNull { it.supplier?.trim()?.takeIf { s -> s.isNotEmpty() } }.distinct()
    val supplierNama = if (supplierKodes.isEmpty()) {
        emptyMap()
    } else {
        db.supplierDao().selectByKodeList(supplierKodes).associate { it.kode to (it.nama ?: it.kode) }
    }
    // All customer types are loaded; a price row whose type id is missing here shows the raw id.
    val tipeNama = db.customerTypeDao().selectAllList().associate { it.id to it.nama }
    val hargaPelangganRows = if (codes.isEmpty()) {
        emptyList()
    } else {
        db.barangHargaCustomerDao().selectByKodeList(codes).map { entity ->
            HargaPelangganBaris(
                kodeBarang = entity.kodeBarang,
                namaCustomerType = tipeNama[entity.customerTypeId] ?: entity.customerTypeId,
                harga = entity.harga,
            )
        }
    }
    // The category list ignores the request's filters.
    val kategoriProduk = db.barangDao().selectDistinctTipeProduk()

    call.respond(
        KatalogHalamanResponse(
            total = total,
            items = items,
            kategoriProduk = kategoriProduk,
            stockRows = stockRows,
            varianRows = varianRows,
            batchRows = batchRows,
            unitRows = unitRows,
            hargaPelangganRows = hargaPelangganRows,
            supplierNama = supplierNama,
        )
    )
}
