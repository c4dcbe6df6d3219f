package z9.drivers.zkteco.omni

import z9.om.cred.Cred

/**
 * The ZK Omni driver's settings that the converter reads, and the device user pin they imply.
 */
object ZkOmniDriver {
    /** Device users are creds (false) or cred holders (true, multi-card mode). */
    @Volatile
    var MULTI_CARD_USER_MODE_ENABLED: Boolean = false

    /** How visible-light face and palm samples are pushed: as photos, templates or as negotiated. */
    @Volatile
    var VL_BIO_PUSH_MODE: VlBioPushMode = VlBioPushMode.NEGOTIATED

    enum class VlBioPushMode { NEGOTIATED, BIODATA_ONLY, BIOPHOTO_ONLY }

    /**
     * The pin of the device user that holds this cred: the cred's unid, or in multi-card mode
     * its holder's unid (null when it has no holder).
     */
    fun deviceSidePinForCred(cred: Cred): Int? =
        if (MULTI_CARD_USER_MODE_ENABLED) cred.credHolder?.unid else cred.unid
}
