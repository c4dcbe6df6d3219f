package z9.drivers.zkteco.omni.om.records

/** A row of the device's `templatev10` table: one fingerprint template. */
data class TemplateV10ApiUpdate(
    val pin: Int,
    val fingerId: Int,
    /** 0 disabled, 1 valid, 3 duress. */
    val v: Int,
    val fingerFeature: String,
)

/** A row of the device's `biophoto` table: a Base64 photo of a bio type. */
data class BioPhotoApiUpdate(
    val pin: Int,
    val type: Int,
    val no: Int,
    val index: Int,
    val size: Int,
    val content: String,
)

/** A row of the device's `biodata` table: a Base64 template of a bio type and version. */
data class BioDataApiUpdate(
    val pin: Int,
    val no: Int,
    val index: Int,
    val valid: Int,
    val duress: Int,
    val type: Int,
    val majorVer: Int?,
    val minorVer: Int?,
    val format: Int,
    val tmp: String,
)
