// Stand-in for the z9 platform's privilege objects; the platform itself is not part of this project.
package z9.om.cred.priv

import java.util.Date
import z9.om.dev.Dev
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.SchedRestriction

open class Priv(
    var unid: Int? = null,
    var privType: PrivType? = null,
    var schedRestriction: SchedRestriction? = null,
)

class DoorAccessPriv(var elements: List<DoorAccessPrivElement> = listOf()) : Priv(privType = PrivType.DOOR)

class DoorAccessPrivElement(
    var unid: Int? = null,
    var expires: Date? = null,
    var door: Door? = null,
    var devGroup: DevGroup? = null,
    var schedRestriction: SchedRestriction? = null,
)

/** Grants a priv, or access to a door or dev group directly, to a cred or holder. */
class PrivBinding(
    var unid: Int? = null,
    var expires: Date? = null,
    var devAsDoorAccessPriv: Dev? = null,
    var priv: Priv? = null,
    var schedRestriction: SchedRestriction? = null,
) {
    override fun toString() = "PrivBinding(unid=$unid)"
}

enum class PrivType { DOOR }
