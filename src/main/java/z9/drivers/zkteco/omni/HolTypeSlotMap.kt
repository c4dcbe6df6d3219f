package z9.drivers.zkteco.omni

/** The caller's assignment of HolTypes (by unid) to the device's holiday slots 1..3. */
class HolTypeSlotMap(private val slots: Map<Int, Int>) {
    /** The holiday slot of the HolType, null where none is assigned. */
    fun getSlot(holTypeUnid: Int): Int? = slots[holTypeUnid]
}
