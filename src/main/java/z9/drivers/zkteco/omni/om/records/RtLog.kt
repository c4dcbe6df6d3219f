package z9.drivers.zkteco.omni.om.records

/**
 * A real-time log entry reported by the device: its time ("yyyy-MM-dd HH:mm:ss"), the user pin
 * (0 when none), the hex card number ("0" when none), the site code, the [EventCode] number and
 * the verify type.
 */
data class RtLog(
    val time: String? = null,
    val pin: Int? = null,
    val cardNo: String? = null,
    val siteCode: String? = null,
    val event: Int,
    val verifyType: String? = null,
)
