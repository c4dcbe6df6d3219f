package z9.drivers.zkteco.omni.om.records

/** A row of the device's `wgformat` table: a Wiegand card format, one letter a bit. */
data class WGFormat(
    val formatId: Int,
    val format: String,
    val name: String?,
)
