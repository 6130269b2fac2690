/*
 * Reserves n consecutive version numbers in a one-row VersiTerakhir table and returns the first.
 * The first is never below the clock in ms and never at or below the end of the last block.
 */
package snr.keikopos.db.maintenance

import snr.keikopos.db.KeikoDatabase

/** Memesan n versi baris berurutan; mengembalikan yang pertama. */
fun KeikoDatabase.versiBlok(n: Int): Long = synchronized(this) {
    ubah("CREATE TABLE IF NOT EXISTS VersiTerakhir(id INTEGER PRIMARY KEY CHECK (id = 1), nilai INTEGER NOT NULL)")
    val terakhir = sql("SELECT nilai FROM VersiTerakhir WHERE id = 1") { if (it.next()) it.getLong(1) else 0L }
    // With a stored 1000, the clock at 900 and n=3, pertama is 1001 and 1003 is stored.
    val pertama = maxOf(System.currentTimeMillis(), terakhir + 1)
    ubah("INSERT OR REPLACE INTO VersiTerakhir(id, nilai) VALUES (1, ?)", pertama + n - 1)
    pertama
}
