/*
 * Tests catalogue reads for Barang and its related tables, customers, bound devices, and restoring
 * BiayaOperasional. Each test first stores the tenant from ujiServer in the lateinit t. The
 * helpers kirim, ambil and teks then build tenant-scoped paths and attach its token. Calling a
 * helper before that assignment throws.
 */
package snr.keikopos.server

import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.*
import kotlin.test.*

class KatalogTest {
    lateinit var t: Tenant
    suspend fun ApplicationTestBuilder.kirim(j: String, b: String) = client.post("/${t.email}/api/$j") { json(t, b) }
    suspend fun ApplicationTestBuilder.ambil(j: String) = client.get("/${t.email}/api/$j") { bearerAuth(t.token) }
    suspend fun ApplicationTestBuilder.teks(j: String) = ambil(j).bodyAsText()

    @Test
    fun barangDariBatchDitemukanSemuaBacaan() = ujiServer { t = it
        // K1 and K2 arrive in one batch and K3 as a single post. A single post with the array body
        // [1] is refused with 400.
        kirim("Barang/Batch", """[{"kode":"K1","nama":"Kopi Susu","barcode":"899"},{"kode":"K2","nama":"Teh"}]""")
        kirim("Barang", """{"kode":"K3"}""")
        assertEquals(400, kirim("Barang", "[1]").status.value)
        client.delete("/${t.email}/api/Barang/K2") { bearerAuth(t.token) }
        // After K2 is deleted, both list routes show K1 and K3 but not K2. j is passed as the
        // message so a failure names the route.
        for (j in listOf("Barang", "Barang/VList")) teks(j).let { assertTrue("K1" in it && "K3" in it && "K2" !in it, j) }
        // K1 is found by code, by barcode 899 and by the lowercase query kopi. The Paged route
        // still returns it with offset -3.
        for (j in listOf("Barang/Kode/K1", "Barang/VByKode/K1", "Barang/Filtered?query=899", "Barang/Paged?query=kopi&limit=1&offset=-3")) assertTrue("Kopi Susu" in teks(j), j)
        assertEquals(404, ambil("Barang/Kode/K2").status.value)
        // Count for susu matches only K1, giving 1. TotalCount counts K1 and K3 after the delete,
        // giving 2, so the expected text is "1 2".
        assertEquals("1 2", teks("Barang/Count?query=susu") + " " + teks("Barang/TotalCount"))
    }

    @Test
    fun katalogHalamanDanAnakBarang() = ujiServer { t = it
        val k = "Barang/KatalogHalaman"
        // Only A1 has both the full name and type M. A2 has type M but lacks Gula, and A3 has the
        // name but type N.
        kirim("Barang/Batch", """[{"kode":"A1","nama":"Kopi Susu Gula","tipeProduk":"M","supplier":"S1"},{"kode":"A2","nama":"Kopi Susu","tipeProduk":"M"},{"kode":"A3","nama":"Kopi Susu Gula","tipeProduk":"N"}]""")
        kirim("Supplier/Batch", """[{"id":"s","kode":"S1","nama":"Pemasok"}]""")
        kirim("CustomerType/Batch", """[{"id":"T","nama":"Grosir"}]""")
        kirim("BarangHargaCustomer/Batch", """[{"id":"h","kodeBarang":"A1","customerTypeId":"T"}]""")
        // The Stock row is written straight through RegistryService rather than over HTTP.
        RegistryService.aktif.save(t.email, "Stock", listOf(buildJsonObject { put("kode", "A1") }))
        for (e in listOf("BarangVarian", "BatchStock", "BarangUnit", "BarangMultiPrice")) kirim("$e/Batch", """[{"kode":"A1","barcode":"Z"}]""")
        suspend fun hal(b: String) = Json.parseToJsonElement(kirim(k, b).bodyAsText()).jsonObject
        // The query has extra spaces, mixed case, the code word a1 and the word zzz, along with
        // limit 0 and offset -5. The page still reports total 1 with A1 as its single item.
        val h = hal("""{"query":" KOPI susu  gula a1 zzz","tipeProduk":"M","limit":0,"offset":-5}""")
        assertEquals("1 A1", "${h["total"]} ${h["items"]!!.jsonArray.single().jsonObject["kode"]!!.jsonPrimitive.content}")
        // Each related-row list holds exactly the one row seeded for A1.
        for (r in listOf("stockRows", "varianRows", "batchRows", "unitRows")) assertEquals(1, h[r]!!.jsonArray.size, r)
        assertTrue(""""namaCustomerType":"Grosir"""" in "$h" && """"supplierNama":{"S1":"Pemasok"}""" in "$h")
        // 3000000000 is larger than an Int can hold, yet the request yields an empty items array.
        assertEquals("[]", hal("""{"offset":3000000000}""")["items"].toString())
        // A non-numeric limit is refused with 400.
        assertEquals(400, kirim(k, """{"limit":"banyak"}""").status.value)
        for (j in listOf("BarangVarian/Barang/A1", "BarangVarian/Barcode/Z", "BarangMultiPrice/Barang/A1", "BarangUnit/ByKode?kode=A1", "BarangUnit/ByBarcode?barcode=Z"))
            assertTrue("A1" in teks(j), j)
    }

    @Test
    fun customerDanDevice() = ujiServer { t = it
        kirim("Customer/Batch", """[{"id":"c1","kode":"C1"}]""")
        kirim("BoundedDevice/Batch", """[{"id":"d","deviceId":"D1","scope":"s","branch":"b","isActive":1}]""")
        assertTrue("c1" in teks("Customer/Kode/C1"))
        // Exists answers plain true or false text, so the pair reads "true false".
        assertEquals("true false", teks("Customer/Exists/c1") + " " + teks("Customer/Exists/x"))
        for (j in listOf("Customer/Kode", "BarangVarian/Barcode", "BoundedDevice/Device", "BoundedDevice/Terminal", "BoundedDevice/Hardware"))
            // An unknown key under each of these lookups gives 404.
            assertEquals(404, ambil("$j/x").status.value, j)
        assertTrue("D1" in teks("BoundedDevice/Group?scope=s&branch=b"))
        // A branch with no device gives an empty array rather than 404.
        assertEquals("[]", teks("BoundedDevice/Group?branch=z"))
        kirim("BoundedDevice/Revoke/D1", "")
        // Revoking D1 drops the active count to 0. Revoking an unknown device gives 404.
        assertEquals("0", teks("BoundedDevice/CountActive"))
        assertEquals(404, kirim("BoundedDevice/Revoke/x", "").status.value)
    }

    @Test
    fun biayaOperasionalDipulihkan() = ujiServer { t = it
        // The row is stored deleted with rowVersion 99999999999999, fourteen nines.
        kirim("BiayaOperasional/Batch", """[{"id":"b","rowVersion":99999999999999,"isDeleted":1}]""")
        kirim("BiayaOperasional/b/Restore", "")
        val b = RegistryService.aktif.getTenantDb(t.email)!!.baris("BiayaOperasional", "b")!!
        // Restore clears isDeleted and raises rowVersion by one: 99999999999999 + 1 =
        // 100000000000000.
        assertEquals("0 100000000000000", "${b["isDeleted"]} ${b["rowVersion"]}")
    }
}
