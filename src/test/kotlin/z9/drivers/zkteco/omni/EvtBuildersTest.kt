/*
 * Checks how the converter turns one device RtLog record into z9 EvtBuilders for the fixture door.
 * It covers the event and sub code, modifiers, device time, tamper aspect, and the cred or holder
 * found in the database. An in-memory H2 database is created once for the class from the Hibernate
 * mapping. The init block fills it with two accounts, two holders and three creds, and every
 * conversion reads it through one open Session. The events helper supplies neutral defaults, so
 * each test states only the log fields it varies. A few tests call the converter's parsing and
 * mapping helpers directly.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.text.ParseException
import org.hibernate.Session
import org.hibernate.cfg.Configuration
import org.joda.time.DateTime
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.db.EvtBuilder
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.om.cred.Account
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.state.DevAspect
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode

/** Jobs 6, 7 and 16: device logs become z9 events, the creds found through a Hibernate Session. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EvtBuildersTest {
    /**
     * PER_CLASS gives one test instance, so this factory and the schema that hbm2ddl creates when
     * it is built are shared by every test and closed once in close().
     */
    private val sessionFactory = Configuration().addResource("z9/z9.hbm.xml")
        .setProperty("hibernate.connection.url", "jdbc:h2:mem:evt")
        .setProperty("hibernate.hbm2ddl.auto", "create")
        .buildSessionFactory()
    /**
     * Kept open for the whole class, and every conversion looks creds and holders up through it.
     */
    private val session: Session = sessionFactory.openSession()
    /**
     * Account 1 is the account of holder 10 and of creds 5 and 7, and it is the default scope of
     * events.
     */
    private val account = EvtAccountRef(1)
    /**
     * The fixture's converter parses this in UTC to 1797409800000 ms since the epoch, the value a
     * later test asserts.
     */
    private val time = "2026-12-16 08:30:00"

    init {
        val (mine, other) = listOf(Account(1), Account(2))
        // Holder 10 is in account 1 and holder 11 in account 2, so a lookup limited to account 1
        // can reach only holder 10.
        val holder = CredHolder(unid = 10, account = mine)
        val otherHolder = CredHolder(unid = 11, account = other)
        session.beginTransaction()
        // Accounts and holders are saved ahead of the creds that point at them. Cred 5 has card
        // 0xbc614e, cred 6 has 0xff in the other account, and cred 7 has 2^64-1, wider than a
        // Long, and no holder.
        listOf(mine, other, holder, otherHolder,
            Cred(unid = 5, cardPin = CardPin(BigInteger.valueOf(0xbc614e)), account = mine, credHolder = holder),
            Cred(unid = 6, cardPin = CardPin(BigInteger.valueOf(0xff)), account = other, credHolder = otherHolder),
            Cred(unid = 7, cardPin = CardPin(BigInteger.ONE.shiftLeft(64) - BigInteger.ONE), account = mine)
        ).forEach { session.save(it) }
        session.transaction.commit()
        // Empties the session's first-level cache, so the tests' lookups load rows from H2 instead
        // of getting back these same instances.
        session.clear()
    }

    @AfterAll
    fun close() = sessionFactory.close()

    /**
     * Pin 0, card "0", account 1 and no site code make an unmatched log the baseline; card numbers
     * are hex text.
     */
    private fun events(event: EventCode, pin: Int? = 0, cardNo: String? = "0", accountRef: EvtAccountRef? = account,
                       time: String? = this.time, siteCode: String? = null): List<EvtBuilder> =
        converter().toEvtBuilders(RtLog(time, pin, cardNo, siteCode, event.code), session, door, accountRef)

    /**
     * Null when the builder names no cred.
     */
    private val EvtBuilder.credUnid get() = cred?.unid

    @Test
    fun `a grant reported with a cred's pin and card names the cred and its holder`() {
        // Pin 5 and card "bc614e", which is cred 5's number in hex, point to the same cred.
        val evt = events(EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION1, 5, "bc614e").single()
        assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evt.evtCode)
        assertEquals(5, evt.credUnid)
        assertEquals(10, evt.credHolder?.unid)
        assertEquals(setOf(EvtModifier.USED_CARD), evt.evtModifiers)
        // hwDateTime is the log time as parseEventDate reads it.
        assertEquals(DateTime(converter().parseEventDate(time)), evt.hwDateTime)
        assertEquals(door, evt.dev)
    }

    @Test
    fun `the pin is checked against the account and the card, then the card number decides`() {
        val granted = EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION1
        // With no account, pin 5 and cred 6's card "ff" resolve to cred 6, so the card number wins
        // when pin and card disagree.
        assertEquals(6, events(granted, 5, "ff", accountRef = null).single().credUnid)
        // Sixteen f's need all 64 bits of a BigInteger; pin 0 names no cred, so the card alone
        // finds cred 7.
        assertEquals(7, events(granted, 0, "ffffffffffffffff").single().credUnid)
        // Card "ff" belongs to cred 6 in account 2, outside account 1, so no cred is named, yet
        // the ref keeps the number 255 and site code 12 as the facility.
        val otherAccount = events(granted, 5, "ff", siteCode = "12").single()
        assertNull(otherAccount.credUnid)
        assertEquals(EvtCredRef(BigInteger.valueOf(255), 12, null), otherAccount.evtCredRef)
        // Cred 6 is in account 2 and card "0" matches nothing, so pin 6 alone gives no cred.
        assertNull(events(granted, 6).single().credUnid)
        // A card number that is not hex does not stop pin 5 from finding cred 5.
        assertEquals(5, events(granted, 5, "not hex").single().credUnid)
        // A site code that is not a number leaves the facility null, and the card number is still
        // kept.
        assertEquals(EvtCredRef(BigInteger.valueOf(0xabc), null, null),
            events(granted, 0, "abc", siteCode = "x").single().evtCredRef)
    }

    @Test
    fun `an unknown card keeps its number and facility code`() {
        // Card "1234" is read as hex 0x1234, that is 4660, and site "7" becomes facility 7.
        val evt = events(EventCode.USER_NOT_REGISTERED1, cardNo = "1234", siteCode = "7").single()
        assertEquals(EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM.evtSubCode, evt.evtSubCode)
        assertEquals(EvtCredRef(BigInteger.valueOf(0x1234), 7, null), evt.evtCredRef)
        assertEquals(setOf<EvtModifier>(), evt.evtModifiers)
    }

    @Test
    fun `in multi-card mode a pin without a card names the holder of the account`() {
        // inMultiCardMode sets the driver's global flag and clears it in finally, so the assertion
        // after the block runs with the flag off.
        inMultiCardMode {
            // Here the pin names a holder: 10 is in account 1 and is found, while 11 is in account
            // 2 and is not.
            assertEquals(10, events(EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION2, 10).single().credHolder?.unid)
            assertNull(events(EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION2, 11).single().credHolder)
        }
        assertNull(events(EventCode.DOOR_OPENS_NORMALLY_AFTER_VERIFICATION2, 10).single().credHolder)
    }

    @Test
    fun `a duress opening adds a DURESS event for the same cred and time`() {
        // One log gives two builders, the grant first and the DURESS event second.
        val (grant, duress) = events(EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD2, 5)
        assertEquals(EvtCode.DOOR_ACCESS_GRANTED, grant.evtCode)
        assertEquals(setOf(EvtModifier.DURESS), grant.evtModifiers)
        assertEquals(EvtCode.DURESS, duress.evtCode)
        assertEquals(5, duress.credUnid)
        assertEquals(grant.hwDateTime, duress.hwDateTime)
        // With pin 0, the DURESS event still carries the card number 0x99 from the log.
        assertEquals(EvtCredRef(BigInteger.valueOf(0x99), null, null),
            events(EventCode.ALARM_OPENING_DOOR_WITH_DURESS_PASSWORD1, cardNo = "99")[1].evtCredRef)
    }

    @Test
    fun `tamper events carry the reader's or the door's aspect`() {
        // Reader tamper and its release use SECONDARY_TAMPER, door dismantling uses
        // TERTIARY_TAMPER, and the plain tamper alarm has no aspect.
        assertEquals(listOf(EvtCode.TAMPER to DevAspect.SECONDARY_TAMPER, EvtCode.TAMPER_NORMAL to DevAspect.SECONDARY_TAMPER,
            EvtCode.TAMPER to DevAspect.TERTIARY_TAMPER, EvtCode.TAMPER to null),
            listOf(EventCode.READER_DISASSEMBLY_ALARM, EventCode.READER_DISASSEMBLY_ALARM_RELEASE,
                EventCode.DOOR_DISMANTLING_ALARM, EventCode.TAMPER_ALARM)
                .map { events(it).single().let { e -> e.evtCode to e.devAspect } })
    }

    @Test
    fun `an event with no z9 code keeps the device's number and text`() {
        val external = events(EventCode.MULTIPLE_USERS_WAIT_FOR_VERIFICATION1).single()
        assertEquals(EvtCode.EXTERNAL, external.evtCode)
        assertEquals("26" to "Multiple users wait for verification (1)", external.externalEvtCodeId to external.externalEvtCodeText)
        // Only the sub code is external here: the device's number and text go in the sub code
        // fields.
        val denied = events(EventCode.USER_NOT_REGISTERED1).single()
        assertEquals(EvtSubCode.EXTERNAL, denied.evtSubCode)
        assertEquals("27" to "User not registered (1)", denied.externalSubCodeId to denied.externalSubCodeText)
        assertThrows(UnconvertableDomainObjectException::class.java) {
            // An event number outside EventCode throws instead of giving an EXTERNAL event.
            converter().toEvtBuilders(RtLog(time, event = 9999), session, door, account)
        }
    }

    @Test
    fun `an unreadable device time flags the event`() {
        // A missing time and a day-first string both fail to parse; the event is still built,
        // flagged, and has no device time.
        for (badTime in listOf(null, "16/12/2026")) {
            val evt = events(EventCode.DOOR_OPEN, time = badTime).single()
            assertEquals(setOf(EvtModifier.INACCURATE_HW_TIME), evt.evtModifiers)
            assertNull(evt.hwDateTime)
        }
        assertEquals(1797409800000L, converter().parseEventDate(time).time)
        // A date without a time of day throws rather than being read as midnight.
        assertThrows(ParseException::class.java) { converter().parseEventDate("2026-12-16") }
    }

    @Test
    fun `a wrong verification mode denial is split by the door's mode`() {
        val c = converter()
        fun denial(card: Boolean, verifyType: String?, mode: DoorMode?) =
            c.toEvtCodeAndSubCode(EventCode.INCORRECT_VERIFICATION_MODE.code, card, verifyType, mode)
        // With a card, a mode that requires a confirming PIN gives INCORRECT_CONFIRMING_PIN, and
        // one that does not gives DOOR_MODE_DOESNT_ALLOW_CARD. Without a card the verify type
        // decides: the padded " 3 " gives UNIQUE_PIN, and "1" gives BIO even with no mode.
        assertEquals(listOf(
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_CONFIRMING_PIN,
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_CARD,
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_UNIQUE_PIN,
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_BIO),
            listOf(denial(true, null, DoorMode(true, true)), denial(true, null, DoorMode(true, false)),
                denial(false, " 3 ", DoorMode(true, true)), denial(false, "1", null)))
    }

    @Test
    fun `a log's card number and a time zone offset are read as the device writes them`() {
        // Only a card number other than zero counts; " 0 ", blank and null all mean no card.
        assertEquals(listOf(true, false, false, false, false),
            listOf("ff", " 0 ", "", " ", null).map { Domain2ZkOmni.rtLogHasCardNo(it) })
        // Offsets are in milliseconds: 7,200,000 is two hours and -19,800,000 is minus five and a
        // half hours. 59,999 is under a minute and prints as +0000.
        assertEquals(listOf("+0200", "-0530", "+0000"),
            listOf(7_200_000, -19_800_000, 59_999).map { Domain2ZkOmni.formatTimeZoneOffset(it) })
    }
}
