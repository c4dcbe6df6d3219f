// Stand-in for the z9 platform's restriction rules; the platform itself is not part of this project.
package z9.drivers.access

import z9.om.dev.types.DevGroup

object RestrictionEvaluator {
    /** Whether the group, or a group inside it, has a member with [devUnid]. */
    fun inDevGroup(devUnid: Int, devGroup: DevGroup): Boolean =
        devGroup.members.any { it.unid == devUnid || (it is DevGroup && inDevGroup(devUnid, it)) }
}
