/*
 * Reports whether the customer table holds a row with the given id.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase

internal class CustomerIdExists(private val db: KeikoDatabase) {
    suspend operator fun invoke(id: String) : Boolean = db.customerDao().selectById(id) != null
}
