package z9.drivers.zkteco.omni.om.records

/** A row of the device's `multimcard` table: the groups whose users open a door together. */
data class MultiMCard(
    val index: Int,
    val doorId: Int,
    val group1: Int,
    val group2: Int,
    val group3: Int,
    val group4: Int,
    val group5: Int,
) {
    companion object {
        /** Up to five groups in order; the groups not given are 0. */
        fun fromGroups(index: Int, doorId: Int, groups: List<Int>): MultiMCard {
            val g = List(5) { groups.getOrElse(it) { 0 } }
            return MultiMCard(index, doorId, g[0], g[1], g[2], g[3], g[4])
        }
    }
}
