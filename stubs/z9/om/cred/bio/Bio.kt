// Stand-in for the z9 platform's biometric objects; the platform itself is not part of this project.
package z9.om.cred.bio

import z9.om.cred.Cred

/** A sample's data, Base64 encoded. */
class BioSampleData(var sample: BioSample? = null, var bytesBase64: String? = null)

class BioSample(
    var cred: Cred? = null,
    var technology: BioTechnology? = null,
    var aspect: BioAspect? = null,
    var duress: Boolean? = null,
    var enabled: Boolean = true,
    var num: Int = 0,
    var format: BioFormat? = null,
    var formatVersionMajor: Int? = null,
    var formatVersionMinor: Int? = null,
)

enum class BioTechnology {
    FINGERPRINT, FACE, PALM, FACE_NEAR_INFRARED, VOICE, IRIS, RETINA, FINGER_VEIN, PALM_PRINT, PALM_VEIN
}

enum class BioFormat { FACE_ZK_ACCESS, PALM_ZK_ACCESS }

/** Finger positions in the order of the finger position codes, 0 unknown. */
enum class BioAspect {
    UNKNOWN,
    RIGHT_THUMB, RIGHT_INDEX, RIGHT_MIDDLE, RIGHT_RING, RIGHT_LITTLE,
    LEFT_THUMB, LEFT_INDEX, LEFT_MIDDLE, LEFT_RING, LEFT_LITTLE,
}
