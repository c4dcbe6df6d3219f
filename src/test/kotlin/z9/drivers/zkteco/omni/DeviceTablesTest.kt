/*
 * Tests the per-device tables: schedules become time zone rows, holidays become holiday rows,
 * multi-cred restrictions become multimcard rows, and binary card formats become Wiegand formats.
 * Time periods are checked through encodeTimePeriod's packing, start HHMM in the high 16 bits and
 * stop HHMM in the low.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.om.cred.CredType
import z9.om.cred.dataformat.binary.BinaryField
import z9.om.cred.dataformat.binary.BinaryFieldKind
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.credholder.CredHolderType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.MultiCredDoorAccessRestrictionElement
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement

/** Jobs 12 to 15: schedules, holidays, multi-cred restrictions and card formats become device rows. */
class DeviceTablesTest {
    private val c = converter()
    /**
     * HolTypes 1 and 2 share slot 2 and HolType 3 takes slot 3. Slot 1 has no HolType, and HolType
     * 9 is unmapped.
     */
    private val slots = HolTypeSlotMap(mapOf(1 to 2, 2 to 2, 3 to 3))

    /**
     * Runs from startHour:00 to stopHour:30. Passing holTypes, even an empty list, makes it a
     * holiday period.
     */
    private fun period(startHour: Int, stopHour: Int, vararg days: SchedDay, holTypes: List<HolType>? = null) =
        SchedElement(local(2026, 1, 5, startHour), local(2026, 1, 5, stopHour, 30), days.toSet(),
            holTypes != null, holTypes ?: listOf())

    private fun TimeZone.monday() = listOf(monTime1, monTime2, monTime3)
    /**
     * The first period of each of the three holiday slots.
     */
    private fun TimeZone.holidays() = listOf(hol1Time1, hol2Time1, hol3Time1)

    @Test
    fun `a schedule becomes a time zone of the three earliest periods a day`() {
        val mon = SchedDay.MON
        // Four Monday periods, given out of order. The latest, 17-18, is the fourth and is
        // dropped; Sunday shares the 8-9 element, and Tuesday gets none.
        val tz = c.toTimeZone(Sched(1, listOf(period(17, 18, mon), period(13, 14, mon), period(8, 9, mon, SchedDay.SUN),
            period(12, 13, mon))), 4)
        assertEquals(4, tz.timezoneId)
        // Sorted by start time: 8:00-9:30 encodes as (800 shl 16) + 930.
        assertEquals(listOf((800 shl 16) + 930, (1200 shl 16) + 1330, (1300 shl 16) + 1430), tz.monday())
        assertEquals(listOf((800 shl 16) + 930, 0, 0), listOf(tz.sunTime1, tz.sunTime2, tz.tueTime1))
        // A stop time before the start time is refused.
        assertThrows(UnconvertableDomainObjectException::class.java) {
            c.toTimeZone(Sched(2, listOf(SchedElement(local(2026, 1, 5, 9), local(2026, 1, 5, 8), setOf(mon)))), 1)
        }
    }

    @Test
    fun `holiday periods go to every slot or to their HolTypes' slots`() {
        // The period 10:00-11:30.
        val ten = (1000 shl 16) + 1130
        fun holidays(holTypes: List<HolType>, map: HolTypeSlotMap?) =
            c.toTimeZone(Sched(1, listOf(period(10, 11, holTypes = holTypes))), 1, map).holidays()
        assertEquals(listOf(ten, ten, ten), holidays(listOf(), null))
        // HolType 1 reaches slot 2 and HolType 3 slot 3; HolType 9 is ignored, so slot 1 stays 0.
        assertEquals(listOf(0, ten, ten), holidays(listOf(HolType(1), HolType(3), HolType(9)), slots))
        assertEquals(listOf(0, 0, 0), holidays(listOf(HolType(9)), slots))
        // HolTypes with no map to place them give no holiday periods at all.
        assertEquals(listOf(0, 0, 0), holidays(listOf(HolType(1)), null))
    }

    @Test
    fun `a holiday becomes one row a date and slot, rolling over the month`() {
        // Two days from 31 January roll into 1 February. HolTypes 1 and 2 share slot 2 but give
        // one row per date. Loop 2 means not repeating.
        val hol = Hol(1, local(2026, 1, 31), numDays = 2, holTypes = listOf(HolType(1), HolType(2), HolType(3), HolType(9)))
        assertEquals(listOf(Holiday(20260131, 2, 2), Holiday(20260131, 3, 2), Holiday(20260201, 2, 2), Holiday(20260201, 3, 2)),
            c.toHolidays(hol, slots))
        // All HolTypes cover all three slots, including slot 1, which the map leaves empty.
        // Repeating gives loop 1.
        assertEquals(listOf(1, 2, 3), c.toHolidays(Hol(2, local(2026, 12, 25), isRepeat = true, isAllHolTypes = true), slots)
            .map { assertEquals(1, it.loop); it.type })
        // A holiday with no date, or one whose only HolType has no slot, is skipped.
        for (skipped in listOf(Hol(3, null, isAllHolTypes = true), Hol(4, local(2026, 12, 25), holTypes = listOf(HolType(9))))) {
            assertThrows(SkipDomainObjectException::class.java) { c.toHolidays(skipped, slots) }
        }
        // A java.sql.Date at noon still encodes as the plain YYYYMMDD number.
        assertEquals(20251225, c.encodeHolidayDate(java.sql.Date(local(2025, 12, 25, 12).time)))
    }

    @Test
    fun `a multi-cred restriction becomes the groups of up to five users`() {
        // CredHolderType 40 is put in group 4.
        val groups = CredHolderTypeGroupMap(mapOf(40 to 4))
        fun element(count: Int, typeUnid: Int? = null, any: Boolean? = null, credType: CredType? = null) =
            MultiCredDoorAccessRestrictionElement(count, any, typeUnid?.let { CredHolderType(it) }, credType)
        fun card(vararg elements: MultiCredDoorAccessRestrictionElement) =
            c.toMultiMCard(MultiCredDoorAccessRestriction(1, elements.toList()), 1, 3, groups)
        // Expected row: index 3, door 1, groups 4, 4 and 1, and the two unused groups 0. The
        // zero-count element for unmapped type 41 is not refused.
        assertEquals(MultiMCard(3, 1, 4, 4, 1, 0, 0), card(element(2, 40), element(0, 41), element(1, any = true), element(1)))
        // Refused: six users, which is more than five groups; an element limited by cred type;
        // type 41, which has no group; and an element naming neither a type nor any.
        for (refused in listOf(arrayOf(element(3, 40), element(3, any = true)), arrayOf(element(1, credType = CredType(1))),
                arrayOf(element(1, 41)), arrayOf(element(1)))) {
            assertThrows(UnconvertableDomainObjectException::class.java) { card(*refused) }
        }
    }

    @Test
    fun `a binary card format becomes a Wiegand format, with a warning for what it cannot name`() {
        val fields = listOf(BinaryField(BinaryFieldKind.EVEN_PARITY, 0, 1), BinaryField(BinaryFieldKind.FACILITY_CODE, 1, 8),
            BinaryField(BinaryFieldKind.CARD_NUMBER, 9, 16), BinaryField(BinaryFieldKind.ODD_PARITY, 25, 1))
        // The standard 26-bit layout, with the format id and name copied into the row.
        assertEquals(WGFormat(2, "ESSSSSSSSCCCCCCCCCCCCCCCCO", "H10301"),
            c.toWGFormat(BinaryFormat("H10301", 26, fields), 2))
        // Bits 0-1 have no letter, bit 6 lies beyond the 6 bits, and bits 4-5 belong to no field.
        val odd = WiegandFormatTranslator.translate(BinaryFormat("odd", 6, listOf(BinaryField(BinaryFieldKind.OTHER, 0, 2),
            BinaryField(BinaryFieldKind.CARD_NUMBER, 2, 2), BinaryField(BinaryFieldKind.ODD_PARITY, 6, 1))))
        assertEquals("XXCCXX", odd.cardFormat)
        // Field warnings come first, in field order, from the first pass; uncovered-bit warnings
        // come after them, as the letters are joined.
        assertEquals(listOf("OTHER field at bits 0..1 has no Wiegand letter", "ODD_PARITY bit 6 lies outside the 6-bit format",
            "Bit 4 is covered by no field", "Bit 5 is covered by no field"), odd.warnings)
    }
}
