package z9.drivers.zkteco.omni.om.records

/** A row of the device's `holiday` table. [loop] is 1 for a yearly holiday, otherwise 2. */
data class Holiday(
    val date: Int,
    val type: Int,
    val loop: Int,
) {
    companion object {
        /** The date as the number YYYYMMDD, e.g. 20251225. */
        fun encodeDate(year: Int, month: Int, day: Int): Int = year * 10000 + month * 100 + day
    }
}
