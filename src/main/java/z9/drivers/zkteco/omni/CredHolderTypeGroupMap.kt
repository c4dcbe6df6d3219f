package z9.drivers.zkteco.omni

/** The caller's assignment of CredHolderTypes (by unid) to ZK user groups. */
class CredHolderTypeGroupMap(private val groups: Map<Int, Int>) {
    /** The ZK group of the CredHolderType, null where none is assigned. */
    fun getGroup(credHolderTypeUnid: Int): Int? = groups[credHolderTypeUnid]
}
