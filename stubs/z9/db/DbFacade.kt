// Stand-in for the z9 platform's database facade; the platform itself is not part of this project.
package z9.db

import org.hibernate.Criteria
import org.hibernate.criterion.Restrictions
import z9.om.cred.Cred
import z9.om.cred.priv.PrivBinding
import z9.om.evt.EvtAccountRef

object DbFacade {
    /** The cred's priv bindings, then its holder's. */
    fun getPrivBindings(cred: Cred): List<PrivBinding> =
        cred.privBindings + (cred.credHolder?.privBindings ?: emptyList())

    fun getPin(cred: Cred): String? = cred.cardPin?.pin

    /** Limits [criteria] to the account of [accountRef] when one is given. */
    fun addAccountCriteria(accountRef: EvtAccountRef?, criteria: Criteria): Criteria =
        if (accountRef == null) criteria else criteria.add(Restrictions.eq("account.unid", accountRef.unid))
}
