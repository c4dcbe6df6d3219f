package z9.drivers.zkteco.omni

/**
 * Reads the device's hybrid bio options. Each is a colon-separated list indexed by ZK bio type
 * (1 fingerprint, 2 near-infrared face, ... 9 visible-light face, 10 visible-light palm).
 */
object HybridBio {
    enum class Delivery { PHOTO, TEMPLATE, NONE }

    /**
     * How a sample of [type] reaches the device: as a photo where the photo support list has "1"
     * for it, else as a template where the data support list has "1", else not at all.
     */
    fun delivery(type: Int, devicePhotoSupport: String?, deviceDataSupport: String?): Delivery = when {
        entry(devicePhotoSupport, type) == "1" -> Delivery.PHOTO
        entry(deviceDataSupport, type) == "1" -> Delivery.TEMPLATE
        else -> Delivery.NONE
    }

    /** Whether the device's version list holds "major.minor" for [type]; false when either is missing. */
    fun versionMatches(deviceVersions: String?, type: Int, major: Int?, minor: Int?): Boolean {
        if (major == null || minor == null) return false
        return entry(deviceVersions, type) == "$major.$minor"
    }

    // A missing list or entry reads as "0"
    private fun entry(list: String?, type: Int): String =
        list?.split(':')?.getOrNull(type)?.trim() ?: "0"
}
