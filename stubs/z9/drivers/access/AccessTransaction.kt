// Stand-in for the z9 platform's access rules; the platform itself is not part of this project.
package z9.drivers.access

import java.util.Date
import z9.om.cred.Cred
import z9.om.cred.DoorAccessModifiers

object AccessTransaction {
    /** The cred's own modifiers, else its holder's, else empty ones. */
    fun getDoorAccessModifiers(cred: Cred): DoorAccessModifiers =
        cred.doorAccessModifiers ?: cred.credHolder?.doorAccessModifiers ?: DoorAccessModifiers()

    /** The later of the cred's and its holder's effective dates. */
    fun getEffective(cred: Cred): Date? = listOfNotNull(cred.effective, cred.credHolder?.effective).maxOrNull()

    /** The earlier of the cred's and its holder's expiry dates. */
    fun getExpires(cred: Cred): Date? = listOfNotNull(cred.expires, cred.credHolder?.expires).minOrNull()
}
