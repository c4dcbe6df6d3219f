/*
 * Tests how creds and holders become device users: the user, extuser and userauthorize rows,
 * multi-card rows, holder passwords, how a grant reaches the converter's door, where a cred's
 * schedule comes from, and validity. Refusals take two forms: SkipDomainObjectException for a cred
 * that is left off the device, and UnconvertableDomainObjectException for a value the device
 * cannot represent.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.ZkOmniDateFormat.DateFormatOption
import z9.drivers.zkteco.omni.om.records.ExtUser
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorize
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.DoorAccessModifiers
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderType
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sched.SchedRestriction

/** Jobs 1 to 5: creds and holders become device users, with their grants, schedules and validity. */
class CredConversionTest {
    /**
     * CredHolderType 40 is put in group 3.
     */
    private val groups = CredHolderTypeGroupMap(mapOf(40 to 3))

    @Test
    fun `a cred becomes a user with its holder's names, group and dates`() {
        // The holder supplies the start date and two door access modifiers, both set.
        val holder = CredHolder(unid = 10, first = "Ada", last = "Lovelace", credHolderType = CredHolderType(40),
            effective = local(2026, 1, 1, 12), doorAccessModifiers = DoorAccessModifiers(true, true))
        // 4294967295 is 2^32 - 1, the largest card number accepted; 4294967296 is refused below.
        val cred = cred(credNum = BigInteger("4294967295"), pin = "123456").apply {
            credHolder = holder; lifecycle = CredLifecycle.VISITOR; name = "Ada\tL"
        }
        // Time zone 2, dates as YYYYMMDD, and the group map.
        val tuple = converter().toUserTuple(cred, 2, DateFormatOption.FORMAT_0_YYYYMMDD, groups)
        // Expected user: card number in decimal, pin 5 from the cred's unid, group 3 from type 40,
        // start 20260101, end "0", a name with its tab turned into a space, admin level 14, and
        // not disabled.
        assertEquals(User("4294967295", 5, "123456", 3, "20260101", "0", "Ada L", 14, 0), tuple.user)
        // The last two option bits are set, matching the holder's two true door access modifiers.
        assertEquals(ExtUser(5, "00000000 00000000 00000000 00000011", "Ada", "Lovelace"), tuple.extUser)
        assertEquals(UserAuthorize(5, 2, 1), tuple.userAuthorize)
    }

    @Test
    fun `a cred's PIN outside 1 to 6 characters is dropped, and its dates follow the chosen format`() {
        // A seven-character PIN is longer than six, so it is dropped.
        val cred = cred(pin = "1234567").apply { effective = local(2030, 6, 15) }
        val user = converter().toUserTuple(cred, dateFormatOption = DateFormatOption.FORMAT_1_SECONDS).user
        assertNull(user.password)
        // In seconds format the start date is encoded in the utc zone.
        assertEquals(ZkOmniDateFormat.encodeStartTime(cred.effective, DateFormatOption.FORMAT_1_SECONDS, utc), user.startTime)
        // Fifty pseudo-years past a 2030 start is beyond the signed 32-bit range, so the end is capped.
        assertEquals(Int.MAX_VALUE.toString(), user.endTime)
        // Under the default date format the start reads "0".
        assertEquals("0", converter().toUserTuple(cred).user.startTime)
    }

    @Test
    fun `a cred the device cannot hold is refused`() {
        val c = converter()
        assertThrows(SkipDomainObjectException::class.java) {
            c.toUserTuple(cred().apply { lifecycle = CredLifecycle.COMMAND_CODE })
        }
        assertThrows(UnconvertableDomainObjectException::class.java) { c.toUserTuple(cred(credNum = BigInteger("4294967296"))) }
        // Each refusal is checked by its exact message: no usable card or PIN, no bindings, or
        // bindings that reach only another door.
        val refusals = listOf(
            cred(credNum = null, pin = "1234567") to "No card number or PIN",
            cred(bindings = listOf()) to "No privBindings",
            cred(bindings = listOf(PrivBinding(unid = 1, devAsDoorAccessPriv = Door(101)))) to "No privBinding grants access")
        for ((cred, message) in refusals) {
            assertEquals(message, assertThrows(SkipDomainObjectException::class.java) { c.toUserTuple(cred) }.message)
        }
    }

    @Test
    fun `in multi-card mode a holder's creds become card rows under the holder's own user`() {
        // The holder's own PIN, 9999, loses to the PIN of its lowest-unid valid cred.
        val holder = CredHolder(unid = 10, name = "Ada", pin = "9999")
        val first = cred(unid = 7, credNum = BigInteger.valueOf(255), pin = "2222").apply { credHolder = holder }
        val second = cred(unid = 12, credNum = BigInteger.ONE.shiftLeft(64) - BigInteger.ONE, pin = "1111")
            .apply { credHolder = holder; enabled = false }
        // Listed out of unid order, so the password choice cannot rest on list position.
        holder.creds = listOf(second, first)
        val c = converter()
        // Passing true asks for the holder's user rows along with the card row.
        val update = c.toMulCardCredApiUpdate(first, holder, true)
        // keyid is the holder's unid, 255 is written as hex "ff", and the card is enabled and the
        // main card.
        assertEquals(MulCardUser(10, "ff", 0, 0), update.mulCardUser)
        // The card number stays off the user row. The password 2222 comes from cred 7, and the
        // group and both dates are 0 because no map or dates are given.
        assertEquals(User(null, 10, "2222", 0, "0", "0", "Ada", 0, 0), update.userTuple?.user)
        val aux = c.toMulCardCredApiUpdate(second, holder, false)
        // 2^64 - 1 still fits in 16 hex digits; the disabled cred is marked disabled and is an
        // auxiliary card.
        assertEquals(MulCardUser(10, "ffffffffffffffff", 1, 1), aux.mulCardUser)
        assertNull(aux.userTuple)
        // 2^64 needs 65 bits, so it is refused.
        assertThrows(UnconvertableDomainObjectException::class.java) {
            c.toMulCardCredApiUpdate(cred(credNum = BigInteger.ONE.shiftLeft(64)), holder, false)
        }
    }

    @Test
    fun `a holder's device password is the PIN of its lowest-unid valid cred that opens the door`() {
        val c = converter()
        val holder = CredHolder(unid = 10, pin = "9999")
        // With no creds, the holder's own PIN is used.
        assertEquals("9999", c.devicePasswordForCredHolder(holder))
        // A blank PIN gives no password.
        assertNull(c.devicePasswordForCredHolder(CredHolder(pin = " ")))
        // Cred 3 has no bindings and cred 4 is disabled, so the lowest qualifying unid is 7, with
        // PIN 2222.
        holder.creds = listOf(cred(unid = 12, pin = "1111"), cred(unid = 7, pin = "2222"),
            cred(unid = 3, pin = "3333", bindings = listOf()), cred(unid = 4, pin = "4444").apply { enabled = false })
        assertEquals("2222", c.devicePasswordForCredHolder(holder))
        // The lowest qualifying cred, 7, has an unusable seven-character PIN. The result is null,
        // with no fallback to cred 12 or to the holder's PIN.
        holder.creds = listOf(cred(unid = 12, pin = "1111"), cred(unid = 7, pin = "1234567"))
        assertNull(c.devicePasswordForCredHolder(holder))
    }

    @Test
    fun `a grant reaches the door directly, through a dev group or through a door priv element`() {
        val c = converter()
        fun grants(binding: PrivBinding) = c.grantsDoorAccess(cred(bindings = listOf(binding)))
        // Door 101 is inside group 200 and the converter's door is inside group 201, which sits
        // within group 200, so only recursion reaches it.
        val nested = DevGroup(200, listOf(Door(101), DevGroup(201, listOf(door))))
        val element = DoorAccessPrivElement(unid = 1, door = door)
        assertTrue(grants(doorBinding()))
        assertTrue(grants(PrivBinding(devAsDoorAccessPriv = nested)))
        assertTrue(grants(PrivBinding(priv = DoorAccessPriv(listOf(element)))))
        assertTrue(grants(PrivBinding(priv = DoorAccessPriv(listOf(DoorAccessPrivElement(devGroup = nested))))))
        assertFalse(grants(PrivBinding(devAsDoorAccessPriv = DevGroup(202, listOf(Door(101))))))
        assertFalse(grants(PrivBinding(devAsDoorAccessPriv = door, expires = daysFromNow(-1))))
        // Expiring the shared element afterwards turns its earlier grant off.
        element.expires = daysFromNow(-1)
        assertFalse(grants(PrivBinding(priv = DoorAccessPriv(listOf(element)))))
        // An inverted restriction with no schedule grants nothing.
        assertFalse(grants(PrivBinding(devAsDoorAccessPriv = door, schedRestriction = SchedRestriction(invert = true))))
        assertTrue(c.credHolderGrantsDoorAccess(CredHolder(privBindings = listOf(doorBinding()))))
        assertFalse(c.credHolderGrantsDoorAccess(CredHolder()))
    }

    @Test
    fun `the schedule comes from the element, then the priv, then the binding`() {
        val c = converter()
        // Three distinct schedules, so assertSame shows which level was chosen.
        val (elementSched, privSched, bindingSched) = listOf(Sched(1), Sched(2), Sched(3))
        val element = DoorAccessPrivElement(door = door, schedRestriction = SchedRestriction(elementSched))
        val priv = DoorAccessPriv(listOf(element)).apply { schedRestriction = SchedRestriction(privSched) }
        val binding = PrivBinding(priv = priv, schedRestriction = SchedRestriction(bindingSched))
        fun sched() = c.getScheduleForCred(cred(bindings = listOf(binding)))
        assertSame(elementSched, sched())
        // An empty restriction on the element falls through to the priv's schedule.
        element.schedRestriction = SchedRestriction()
        assertSame(privSched, sched())
        priv.schedRestriction = null
        assertSame(bindingSched, sched())
        // With no restriction at any level, there is no schedule.
        binding.schedRestriction = null
        assertNull(sched())
        // A holder's schedule comes from its own bindings.
        assertSame(bindingSched, c.getScheduleForCredHolder(CredHolder(privBindings =
            listOf(doorBinding().apply { schedRestriction = SchedRestriction(bindingSched) }))))
    }

    @Test
    fun `a never or inverted schedule restriction is refused`() {
        // Both an inverted restriction with no schedule and an inverted one with a schedule are
        // checked, each set on the binding and on the element.
        for (restriction in listOf(SchedRestriction(invert = true), SchedRestriction(Sched(1), invert = true))) {
            val direct = doorBinding().apply { schedRestriction = restriction }
            val viaElement = PrivBinding(priv = DoorAccessPriv(listOf(DoorAccessPrivElement(door = door, schedRestriction = restriction))))
            for (binding in listOf(direct, viaElement)) {
                assertThrows(UnconvertableDomainObjectException::class.java) {
                    converter().getScheduleForCred(cred(bindings = listOf(binding)))
                }
            }
        }
    }

    @Test
    fun `a cred is valid while enabled and neither it nor its holder has expired`() {
        val c = converter()
        // A future expiry still counts as valid.
        assertTrue(c.getCredValidity(Cred(expires = daysFromNow(1))))
        assertFalse(c.getCredValidity(Cred(enabled = false)))
        assertFalse(c.getCredValidity(Cred(credHolder = CredHolder(expires = daysFromNow(-1)))))
        // An expired cred is still written, but with disabled set to 1.
        assertEquals(1, c.toUserTuple(cred().apply { expires = daysFromNow(-1) }).user.disabled)
    }
}
