// Stand-in for the z9 platform's device objects; the platform itself is not part of this project.
package z9.om.dev

import z9.om.cred.CredType
import z9.om.credholder.CredHolderType

open class Dev(var unid: Int? = null, var devType: DevType? = null)

enum class DevType { DOOR, DEV_GROUP }

/** A door that opens only when several creds are presented together. */
class MultiCredDoorAccessRestriction(
    var unid: Int? = null,
    var elements: List<MultiCredDoorAccessRestrictionElement> = listOf(),
)

class MultiCredDoorAccessRestrictionElement(
    var credCount: Int = 0,
    var noTypeRestriction: Boolean? = null,
    var credHolderType: CredHolderType? = null,
    var credType: CredType? = null,
)
