package z9.drivers.zkteco.omni

import z9.om.cred.bio.BioAspect

/** Maps z9 finger aspects to ZK finger indexes (left little 0 through right little 9). */
object BioAspectMapping {
    /**
     * ZK's finger index for [aspect], null for [BioAspect.UNKNOWN], which has no slot. A duress
     * finger keeps its slot: the template's valid flag carries duress, not the index.
     */
    @Suppress("UNUSED_PARAMETER")
    fun aspectToFingerId(aspect: BioAspect, duress: Boolean): Int? = when (aspect) {
        BioAspect.LEFT_LITTLE -> 0
        BioAspect.LEFT_RING -> 1
        BioAspect.LEFT_MIDDLE -> 2
        BioAspect.LEFT_INDEX -> 3
        BioAspect.LEFT_THUMB -> 4
        BioAspect.RIGHT_THUMB -> 5
        BioAspect.RIGHT_INDEX -> 6
        BioAspect.RIGHT_MIDDLE -> 7
        BioAspect.RIGHT_RING -> 8
        BioAspect.RIGHT_LITTLE -> 9
        BioAspect.UNKNOWN -> null
    }
}
