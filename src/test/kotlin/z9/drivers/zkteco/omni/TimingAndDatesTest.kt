/*
 * Checks how DoorTiming turns door times in milliseconds into the whole seconds and command
 * strings the device takes, and how ZkOmniDateFormat writes and reads the user table's dates, all
 * in UTC. The Format 1 values match a count of seconds from 2000 in which every month has 31 days
 * and every year 372.
 */
package z9.drivers.zkteco.omni

import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.drivers.zkteco.omni.ZkOmniDateFormat.DateFormatOption
import z9.om.dev.types.DoorConfig

/** Jobs 17 and 18: door timing in device seconds, and the user table's date formats. */
class TimingAndDatesTest {
    /**
     * decodeFormat0 gives midnight UTC for a YYYYMMDD string, and the hours are added on top; the
     * !! is there because it returns null for strings such as "0".
     */
    private fun utcDate(year: Int, month: Int, day: Int, hour: Int = 0) =
        ZkOmniDateFormat.decodeFormat0("%04d%02d%02d".format(year, month, day), utc)!!.let { Date(it.time + hour * 3_600_000L) }

    @Test
    fun `door times round up to whole seconds within 1 to 254, with defaults for unset times`() {
        // 1500 ms rounds up to 2 and 1 ms to 1; an unset time gives 5, and Int.MAX_VALUE is capped
        // at 254.
        assertEquals(listOf(2, 1, 5, 254), listOf(1500, 1, null, Int.MAX_VALUE).map { DoorTiming.strikeTimeSeconds(DoorConfig(it)) })
        // A negative held time falls back to 10 seconds.
        assertEquals(listOf(10, 3), listOf(-5, 3000).map { DoorTiming.heldTimeSeconds(DoorConfig(heldTime = it)) })
        // 6500 ms rounds up to 7; 0 falls back to the door's 3000 ms strike time, which is 3
        // seconds.
        assertEquals(listOf(7, 3), listOf(6500, 0).map { DoorTiming.momentaryUnlockSeconds(DoorConfig(3000), it) })
        // The last byte is the seconds in hex: 300 is capped to FE (254) and 0 is raised to 01.
        assertEquals(listOf("01010105", "010101FE", "01010101"), listOf(5, 300, 0).map { DoorTiming.momentaryUnlockCommand(it) })
    }

    @Test
    fun `dates are written as 0, YYYYMMDD or Format 1 seconds, and read back`() {
        val date = utcDate(2025, 12, 31, 13)
        assertEquals(listOf("0", "20251231", "835621200"),
            DateFormatOption.entries.map { ZkOmniDateFormat.encode(date, it, utc) })
        assertEquals("0", ZkOmniDateFormat.encode(null, DateFormatOption.FORMAT_0_YYYYMMDD, utc))
        assertEquals(date, ZkOmniDateFormat.decodeFormat1("835621200", utc))
        // (25 × 372 + 11 × 31 + 30) × 86400 = 835,574,400, and 13 hours more (46,800 s) give
        // 835,621,200.
        assertEquals(835_574_400L, ZkOmniDateFormat.encodeFormat1Fields(2025, 12, 31))
        assertEquals(ZkOmniDateFormat.DecodedFields(2025, 12, 31, 13, 0, 0), ZkOmniDateFormat.decodeFormat1Fields(835_621_200))
        assertEquals(listOf(null, null), listOf("0", "2025123").map { ZkOmniDateFormat.decodeFormat0(it, utc) })
        assertThrows(IllegalArgumentException::class.java) { ZkOmniDateFormat.encodeFormat1Fields(1999, 12, 31) }
    }

    @Test
    fun `Format 1 start and end times handle dates before 2000, past the 32-bit limit and unset ends`() {
        val f1 = DateFormatOption.FORMAT_1_SECONDS
        val (before2000, epoch, tooLate) = listOf(utcDate(1999, 12, 31), utcDate(2000, 1, 1), utcDate(2070, 1, 1))
        // Dates before 2000 clamp to 0. 2070 is 70 × 372 × 86400 = 2,249,856,000 s, over
        // Int.MAX_VALUE, so it is clamped there.
        assertEquals(listOf("0", "0", Int.MAX_VALUE.toString()),
            listOf(before2000, epoch, tooLate).map { ZkOmniDateFormat.encodeStartTime(it, f1, utc) })
        // An end at or before 2000 becomes 1; an end that is too late or unset becomes 0.
        assertEquals(listOf("1", "1", "0", "0"),
            listOf(before2000, epoch, tooLate, null).map { ZkOmniDateFormat.encodeEndTime(it, f1, utc) })
        assertEquals("0", ZkOmniDateFormat.encodeFormat1(tooLate, utc))
        // An unset end under a Format 1 start becomes the start plus 50 years of 372 days: 100 +
        // 1,607,040,000.
        assertEquals((100L + 50 * 372 * 86400).toString(), ZkOmniDateFormat.endTimeUnderStartTime("100", "0", f1))
        // A start of 0 keeps the end at 0, a set end comes back unchanged even below the start,
        // and Format 0 leaves the end alone.
        assertEquals(listOf("0", "7", "0"), listOf(Triple("0", "0", f1), Triple("100", "7", f1),
            Triple("100", "0", DateFormatOption.FORMAT_0_YYYYMMDD)).map { ZkOmniDateFormat.endTimeUnderStartTime(it.first, it.second, it.third) })
    }
}
