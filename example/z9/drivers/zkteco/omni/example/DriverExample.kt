/*
 * Builds an in-memory database through Hibernate, saves one account, one card holder and that
 * holder's two creds, then calls Domain2ZkOmni once for each kind of device record and prints what
 * comes back. toEvtBuilders is handed the open session, so the session stays open until the logs
 * are converted and is closed only at the end. The saved objects are detached with clear before
 * any conversion runs.
 */
package z9.drivers.zkteco.omni.example

import java.math.BigInteger
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.hibernate.cfg.Configuration
import z9.drivers.zkteco.omni.DoorTiming
import z9.drivers.zkteco.omni.Domain2ZkOmni
import z9.drivers.zkteco.omni.HolTypeSlotMap
import z9.drivers.zkteco.omni.ZkOmniDateFormat
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.om.cred.Account
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.dataformat.binary.BinaryField
import z9.om.cred.dataformat.binary.BinaryFieldKind
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import z9.om.dev.types.DoorConfig
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement

/** A date (and time of day) in the JVM's time zone, as the converter reads schedules and holidays. */
private fun date(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0): Date =
    Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute) }.time

/** Plays the driver: saves one holder's creds, then asks the converter for each kind of record. */
fun main() {
    // With hbm2ddl set to "create", the schema is built from the mapping at start-up, and the H2
    // in-memory database begins empty on each run.
    val sessionFactory = Configuration().addResource("z9/z9.hbm.xml")
        .setProperty("hibernate.connection.url", "jdbc:h2:mem:example")
        .setProperty("hibernate.hbm2ddl.auto", "create")
        .buildSessionFactory()
    // One session serves both the saving and the later event conversion.
    val session = sessionFactory.openSession()

    // Door 100 is both the door the binding grants and the device that the converter is built for.
    val door = Door(100)
    val account = Account(1)
    val holder = CredHolder(unid = 10, first = "Ada", last = "Lovelace", account = account)
    // The binding grants the door directly, as its devAsDoorAccessPriv, with no priv or schedule
    // restriction.
    val binding = PrivBinding(unid = 1000, devAsDoorAccessPriv = door)
    // The badge has card number 12345678, PIN "1234", and is valid from 2026-01-01 to 2027-12-31.
    val badge = Cred(unid = 5, name = "Ada's badge", cardPin = CardPin(BigInteger.valueOf(12345678), "1234"),
        credHolder = holder, account = account, effective = date(2026, 1, 1), expires = date(2027, 12, 31),
        privBindings = listOf(binding))
    // The spare card has a card number only: no PIN and no dates.
    val spare = Cred(unid = 6, name = "Ada's spare card", cardPin = CardPin(BigInteger.valueOf(87654321)),
        credHolder = holder, account = account, privBindings = listOf(binding))
    // Set after the creds are built, so the holder refers back to both of them.
    holder.creds = listOf(badge, spare)
    session.beginTransaction()
    // All four objects are saved in one transaction, the account first.
    listOf(account, holder, badge, spare).forEach { session.save(it) }
    session.transaction.commit()
    // Detaches every saved object, so later reads load fresh copies from the database instead of
    // returning these instances.
    session.clear()

    // The JVM default zone is the one that date() builds dates in, so schedule and holiday times
    // are read as they were written.
    val converter = Domain2ZkOmni("example: ", EvtDevRef(door.unid), TimeZone.getDefault())

    // Start and end dates come out as YYYYMMDD; the other options keep their defaults.
    println("toUserTuple: " + converter.toUserTuple(badge,
        dateFormatOption = ZkOmniDateFormat.DateFormatOption.FORMAT_0_YYYYMMDD))

    val weekdays = setOf(SchedDay.MON, SchedDay.TUES, SchedDay.WED, SchedDay.THUR, SchedDay.FRI)
    // Two weekday periods, 08:00-12:00 and 13:00-17:00, and one holiday period, 10:00-14:00; only
    // the time of day of each date is encoded.
    val sched = Sched(7, listOf(
        SchedElement(date(1970, 1, 1, 8), date(1970, 1, 1, 12), weekdays),
        SchedElement(date(1970, 1, 1, 13), date(1970, 1, 1, 17), weekdays),
        SchedElement(date(1970, 1, 1, 10), date(1970, 1, 1, 14), isHolidays = true)))
    // Written as time zone 2. By encodeTimePeriod, Monday to Friday get (800 shl 16) + 1200 and
    // (1300 shl 16) + 1700. With no slot map given, the holiday period goes to every holiday slot.
    println("toTimeZone: " + converter.toTimeZone(sched, 2))

    // HolType 30 is put in holiday slot 1.
    val holTypeSlotMap = HolTypeSlotMap(mapOf(30 to 1))
    val hol = Hol(unid = 20, date = date(2026, 12, 25), numDays = 2, isRepeat = true, holTypes = listOf(HolType(30)))
    // One row for each date and slot: 20261225 and 20261226, both in slot 1 with loop 1, because
    // the holiday repeats yearly.
    println("toHolidays: " + converter.toHolidays(hol, holTypeSlotMap))

    // Bit 0 is even parity, bits 1 to 8 the facility code, bits 9 to 24 the card number and bit 25
    // odd parity.
    val wiegand26 = BinaryFormat("Standard 26-bit", 26, listOf(
        BinaryField(BinaryFieldKind.EVEN_PARITY, 0, 1), BinaryField(BinaryFieldKind.FACILITY_CODE, 1, 8),
        BinaryField(BinaryFieldKind.CARD_NUMBER, 9, 16), BinaryField(BinaryFieldKind.ODD_PARITY, 25, 1)))
    // Prints format id 1 as ESSSSSSSSCCCCCCCCCCCCCCCCO, named "Standard 26-bit".
    println("toWGFormat: " + converter.toWGFormat(wiegand26, 1))

    // A normal opening by pin 5, which is the badge's unid and so its device pin in single-card
    // mode; an unregistered hex card with site code 12; and a duress alarm for pin 6, the spare
    // card.
    val logs = listOf(
        RtLog("2026-12-16 08:30:00", pin = 5, cardNo = "0",
            event = EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION1.code),
        RtLog("2026-12-16 08:31:00", pin = 0, cardNo = "ffff01", siteCode = "12",
            event = EventCode.USER_NOT_REGISTERED1.code),
        RtLog("2026-12-16 08:32:00", pin = 6, cardNo = "0",
            event = EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD1.code))
    for (log in logs) {
        // One log can yield several builders, hence the inner loop.
        for (evt in converter.toEvtBuilders(log, session, door, EvtAccountRef(account.unid))) {
            // Names a matched cred first, else the card number of an unmatched card, else nobody.
            val who = evt.cred?.let { "cred ${it.unid}" } ?: evt.evtCredRef?.let { "card ${it.credNum}" } ?: "nobody"
            println("toEvtBuilders(event ${log.event}): ${evt.evtCode} ${evt.evtSubCode ?: "-"} $who ${evt.evtModifiers}")
        }
    }

    // The door's configured strike time is converted into the seconds value that the unlock
    // command takes.
    val strikeSeconds = DoorTiming.strikeTimeSeconds(DoorConfig(strikeTime = 3000))
    println("momentaryUnlockCommand($strikeSeconds s): " + DoorTiming.momentaryUnlockCommand(strikeSeconds))

    // The session is closed before the factory that opened it.
    session.close()
    sessionFactory.close()
}
