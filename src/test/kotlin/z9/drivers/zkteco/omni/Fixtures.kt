package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.priv.PrivBinding
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef

const val DOOR_UNID = 100
val door = Door(DOOR_UNID)
val utc: TimeZone = TimeZone.getTimeZone("UTC")

/** The converter for [door], as the driver creates it. */
fun converter() = Domain2ZkOmni("test: ", EvtDevRef(DOOR_UNID), utc)

/** A date and time of day in the JVM's time zone, where schedules and holidays are read. */
fun local(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0): Date =
    Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, minute) }.time

fun daysFromNow(days: Int) = Date(System.currentTimeMillis() + days * 86_400_000L)

/** A binding straight to [door]. */
fun doorBinding() = PrivBinding(unid = 1000, devAsDoorAccessPriv = door)

fun cred(unid: Int = 5, credNum: BigInteger? = BigInteger.valueOf(1234), pin: String? = "1234",
         bindings: List<PrivBinding> = listOf(doorBinding())) =
    Cred(unid = unid, name = "Badge $unid", cardPin = CardPin(credNum, pin), privBindings = bindings)

/** Runs [block] in multi-card mode, then puts the setting back. */
fun <T> inMultiCardMode(block: () -> T): T {
    ZkOmniDriver.MULTI_CARD_USER_MODE_ENABLED = true
    try {
        return block()
    } finally {
        ZkOmniDriver.MULTI_CARD_USER_MODE_ENABLED = false
    }
}
