// Stand-in for the z9 platform's cred holder objects; the platform itself is not part of this project.
package z9.om.credholder

import java.util.Date
import z9.om.cred.Account
import z9.om.cred.Cred
import z9.om.cred.DoorAccessModifiers
import z9.om.cred.priv.PrivBinding

class CredHolder(
    var unid: Int? = null,
    var name: String? = null,
    var first: String = "",
    var last: String = "",
    var enabled: Boolean = true,
    var effective: Date? = null,
    var expires: Date? = null,
    var pin: String? = null,
    var account: Account? = null,
    var credHolderType: CredHolderType? = null,
    var doorAccessModifiers: DoorAccessModifiers? = null,
    var creds: List<Cred> = listOf(),
    var privBindings: List<PrivBinding> = listOf(),
)

class CredHolderType(var unid: Int? = null)
