package z9.drivers.zkteco.omni.om.records

/** A row of the device's `mulcarduser` table: one card of a multi-card user. */
data class MulCardUser(
    val keyid: Int,
    /** Lowercase hex card number of up to 64 bits. */
    val cardNo64: String,
    val disabled: Int,
    /** 0 for the main card, 1 for an auxiliary card. */
    val isauxcard: Int,
)

/** One cred in multi-card mode: its holder's user rows (first cred only) and its card row. */
data class MulCardCredApiUpdate(
    val userTuple: UserTuple?,
    val mulCardUser: MulCardUser?,
)
