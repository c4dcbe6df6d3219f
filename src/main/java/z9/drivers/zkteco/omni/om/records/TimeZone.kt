package z9.drivers.zkteco.omni.om.records

/**
 * A row of the device's `timezone` table: three periods for each weekday and each of the three
 * holiday types, each encoded by [encodeTimePeriod], 0 when unused.
 */
data class TimeZone(
    val timezoneId: Int,
    val sunTime1: Int, val sunTime2: Int, val sunTime3: Int,
    val monTime1: Int, val monTime2: Int, val monTime3: Int,
    val tueTime1: Int, val tueTime2: Int, val tueTime3: Int,
    val wedTime1: Int, val wedTime2: Int, val wedTime3: Int,
    val thuTime1: Int, val thuTime2: Int, val thuTime3: Int,
    val friTime1: Int, val friTime2: Int, val friTime3: Int,
    val satTime1: Int, val satTime2: Int, val satTime3: Int,
    val hol1Time1: Int, val hol1Time2: Int, val hol1Time3: Int,
    val hol2Time1: Int, val hol2Time2: Int, val hol2Time3: Int,
    val hol3Time1: Int, val hol3Time2: Int, val hol3Time3: Int,
    val reserved1: Int,
    val reserved2: Int,
) {
    companion object {
        /** Start HHMM in the high 16 bits, stop HHMM in the low: 08:00-18:00 is (800 shl 16) + 1800. */
        fun encodeTimePeriod(startHour: Int, startMin: Int, stopHour: Int, stopMin: Int): Int =
            ((startHour * 100 + startMin) shl 16) + (stopHour * 100 + stopMin)
    }
}
