// Stand-in for the z9 platform's event builder; the platform itself is not part of this project.
package z9.db

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.state.DevAspect
import z9.om.evt.EvtCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode

/** Keeps what it is given for one event; each call returns the builder. */
class EvtBuilder(val evtCode: EvtCode) {
    var evtSubCode: EvtSubCode? = null
    var externalEvtCodeId: String? = null
    var externalEvtCodeText: String? = null
    var externalSubCodeId: String? = null
    var externalSubCodeText: String? = null
    var devAspect: DevAspect? = null
    val evtModifiers = mutableSetOf<EvtModifier>()
    var hwDateTime: DateTime? = null
    var dev: Dev? = null
    var cred: Cred? = null
    var credHolder: CredHolder? = null
    var evtCredRef: EvtCredRef? = null

    fun evtSubCode(v: EvtSubCode) = apply { evtSubCode = v }
    fun externalEvtCodeId(v: String) = apply { externalEvtCodeId = v }
    fun externalEvtCodeText(v: String) = apply { externalEvtCodeText = v }
    fun externalSubCodeId(v: String) = apply { externalSubCodeId = v }
    fun externalSubCodeText(v: String) = apply { externalSubCodeText = v }
    fun devAspect(v: DevAspect) = apply { devAspect = v }
    fun evtModifier(v: EvtModifier) = apply { evtModifiers.add(v) }
    fun hwDateTime_CheckAccuracy(v: DateTime) = apply { hwDateTime = v }
    fun dev(v: Dev) = apply { dev = v }
    fun credAndCredHolder(v: Cred) = apply { cred = v; credHolder = v.credHolder }
    fun credHolder(v: CredHolder) = apply { credHolder = v }
    fun evtCredRef(v: EvtCredRef) = apply { evtCredRef = v }
}
