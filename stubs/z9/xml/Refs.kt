// Stand-in for the z9 platform's object references; the platform itself is not part of this project.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.priv.Priv

class CredRef(private val cred: Cred) {
    override fun toString() = "Cred(unid=${cred.unid})"
}

class PrivRef(private val priv: Priv) {
    override fun toString() = "Priv(unid=${priv.unid})"
}
