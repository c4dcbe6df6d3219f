// Stand-in for the z9 platform's door objects; the platform itself is not part of this project.
package z9.om.dev.types

import z9.om.dev.Dev
import z9.om.dev.DevType

class Door(unid: Int? = null) : Dev(unid, DevType.DOOR)

class DevGroup(unid: Int? = null, var members: List<Dev> = listOf()) : Dev(unid, DevType.DEV_GROUP)

class DoorMode(var allowCard: Boolean? = null, var requireConfirmingPinWithCard: Boolean? = null)

/** Strike and held times in milliseconds. */
class DoorConfig(var strikeTime: Int? = null, var heldTime: Int? = null)
