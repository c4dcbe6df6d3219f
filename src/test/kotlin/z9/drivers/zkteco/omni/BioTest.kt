/*
 * Tests how the converter turns bio samples into device rows. Fingerprints become templatev10
 * rows, and other samples become biophoto or biodata rows, depending on the push mode and on the
 * device's photo support, data support and version lists. The push mode is a global setting on
 * ZkOmniDriver, so withPushMode puts it back to NEGOTIATED after each block.
 */
package z9.drivers.zkteco.omni

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.drivers.zkteco.omni.ZkOmniDriver.VlBioPushMode
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.credholder.CredHolder

/** Jobs 8 to 11: bio samples become templatev10, biophoto and biodata rows. */
class BioTest {
    private val c = converter()
    private val face = BioTechnology.FACE
    // Support lists indexed by ZK bio type: face is 9, palm 10
    private val faceAsPhoto = "0:0:0:0:0:0:0:0:0:1:0"
    /**
     * Face and palm, entries 9 and 10, may both go as data.
     */
    private val faceAsData = "0:0:0:0:0:0:0:0:0:1:1"
    /**
     * Face has version 39.1 and palm 35.0; data() gives every sample version 39.1.
     */
    private val versions = "0:0:0:0:0:0:0:0:0:39.1:35.0"

    /**
     * Every sample belongs to cred 5, whose holder is 10, and has sample number 2 and payload
     * "QUJD".
     */
    private fun data(technology: BioTechnology, format: BioFormat? = null, duress: Boolean? = null, enabled: Boolean = true,
                     aspect: BioAspect? = null) =
        BioSampleData(BioSample(cred(unid = 5).apply { credHolder = CredHolder(10) }, technology, aspect, duress, enabled,
            num = 2, format = format, formatVersionMajor = 39, formatVersionMinor = 1), "QUJD")

    /**
     * The finally block restores the default even when an assertion inside the block fails.
     */
    private fun <T> withPushMode(mode: VlBioPushMode, block: () -> T): T {
        ZkOmniDriver.VL_BIO_PUSH_MODE = mode
        try {
            return block()
        } finally {
            ZkOmniDriver.VL_BIO_PUSH_MODE = VlBioPushMode.NEGOTIATED
        }
    }

    @Test
    fun `a fingerprint becomes a template in its finger's slot, duress and disabled in its flag`() {
        fun finger(aspect: BioAspect, duress: Boolean? = null, enabled: Boolean = true) =
            c.toTemplateV10(data(BioTechnology.FINGERPRINT, duress = duress, enabled = enabled, aspect = aspect))
        // LEFT_INDEX is finger 3, v is 1 for a valid template, and the pin is the cred's unid, 5.
        assertEquals(TemplateV10ApiUpdate(5, 3, 1, "QUJD"), finger(BioAspect.LEFT_INDEX))
        assertEquals(listOf(0, 4, 5, 9), listOf(BioAspect.LEFT_LITTLE, BioAspect.LEFT_THUMB, BioAspect.RIGHT_THUMB,
            BioAspect.RIGHT_LITTLE).map { finger(it)?.fingerId })
        // Duress sets v to 3, but a disabled template is 0 even when it is duress.
        assertEquals(3, finger(BioAspect.RIGHT_RING, duress = true)?.v)
        assertEquals(0, finger(BioAspect.RIGHT_RING, duress = true, enabled = false)?.v)
        // UNKNOWN has no finger slot, and a face is never a fingerprint template.
        assertNull(finger(BioAspect.UNKNOWN))
        assertNull(c.toTemplateV10(data(face, aspect = BioAspect.LEFT_INDEX)))
        // In multi-card mode the pin is the holder's unid, 10.
        assertEquals(10, inMultiCardMode { finger(BioAspect.LEFT_INDEX)?.pin })
    }

    @Test
    fun `a face goes as a photo where the device negotiates photos, unless only bio data is pushed`() {
        // Expected row: pin 5, type 9, no 0, index 2 from the sample number, and size 4.
        assertEquals(BioPhotoApiUpdate(5, 9, 0, 2, 4, "QUJD"), c.toBioPhoto(data(face), faceAsPhoto, faceAsData))
        // With no photo list, the face entry reads "0", so no photo is sent.
        assertNull(c.toBioPhoto(data(face), null, faceAsData))
        // BIOPHOTO_ONLY sends the face as a photo even though no support lists are given.
        assertEquals(9, withPushMode(VlBioPushMode.BIOPHOTO_ONLY) { c.toBioPhoto(data(face)) }?.type)
        withPushMode(VlBioPushMode.BIODATA_ONLY) {
            // BIODATA_ONLY holds back only visible-light face and palm photos: the palm gets no
            // photo, while iris still goes as a type 4 photo.
            assertNull(c.toBioPhoto(data(BioTechnology.PALM), faceAsPhoto))
            assertEquals(4, c.toBioPhoto(data(BioTechnology.IRIS))?.type)
        }
        assertNull(c.toBioPhoto(data(BioTechnology.FINGERPRINT)))
    }

    @Test
    fun `a face template goes as bio data where the device negotiates data of its version`() {
        val faceTemplate = data(face, BioFormat.FACE_ZK_ACCESS, duress = true)
        // A duress face template gives valid 3 and duress 1, type 9 and version 39.1. A photo list
        // of "0" lacks entry 9, so the face falls through to data.
        assertEquals(BioDataApiUpdate(5, 0, 2, 3, 1, 9, 39, 1, 0, "QUJD"),
            c.toBioData(faceTemplate, "0", faceAsData, versions))
        // Where the device takes the face as a photo, no biodata row is made.
        assertNull(c.toBioData(faceTemplate, faceAsPhoto, faceAsData, versions))
        // The device's face version 40.0 does not match the sample's 39.1.
        assertNull(c.toBioData(faceTemplate, null, faceAsData, "0:0:0:0:0:0:0:0:0:40.0"))
        // The palm entry is 35.0, while the sample is 39.1.
        assertNull(c.toBioData(data(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS), null, faceAsData, versions))
        // BIODATA_ONLY pushes the palm template without any lists or version check.
        assertEquals(10, withPushMode(VlBioPushMode.BIODATA_ONLY) {
            c.toBioData(data(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS))
        }?.type)
        // BIOPHOTO_ONLY suppresses biodata even where negotiation would allow it.
        assertNull(withPushMode(VlBioPushMode.BIOPHOTO_ONLY) { c.toBioData(faceTemplate, "0", faceAsData, versions) })
    }

    @Test
    fun `fingerprint templates, bio photos and face photos are told apart`() {
        // Each row holds a fingerprint template flag, a bio photo flag and a face photo flag.
        // Retina counts as a bio photo but not a face photo, and palm vein as none of the three.
        val kinds = listOf(BioTechnology.FINGERPRINT, face, BioTechnology.RETINA, BioTechnology.PALM_VEIN).map {
            val d = data(it)
            listOf(c.isFingerprintTemplate(d), c.isBioPhoto(d), c.isFacePhoto(d))
        }
        assertEquals(listOf(listOf(true, false, false), listOf(false, true, true), listOf(false, true, false),
            listOf(false, false, false)), kinds)
    }
}
