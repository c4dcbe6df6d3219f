// Stand-in for the z9 platform's cred objects; the platform itself is not part of this project.
package z9.om.cred

import java.math.BigInteger
import java.util.Date
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder

class Cred(
    var unid: Int? = null,
    var name: String? = null,
    var first: String = "",
    var last: String = "",
    var enabled: Boolean = true,
    var lifecycle: CredLifecycle? = null,
    var cardPin: CardPin? = null,
    var credHolder: CredHolder? = null,
    var account: Account? = null,
    var effective: Date? = null,
    var expires: Date? = null,
    var doorAccessModifiers: DoorAccessModifiers? = null,
    var privBindings: List<PrivBinding> = listOf(),
)

class CardPin(var credNum: BigInteger? = null, var pin: String? = null)

enum class CredLifecycle { COMMAND_CODE, VISITOR }

class Account(var unid: Int? = null)

class CredType(var unid: Int? = null)

class DoorAccessModifiers(var administrator: Boolean? = null, var extDoorTime: Boolean? = null)
