package z9.drivers.zkteco.omni

import z9.om.cred.dataformat.binary.BinaryFieldKind
import z9.om.cred.dataformat.binary.BinaryFormat

/**
 * Translates a z9 binary card format into ZK's Wiegand card format: one letter a bit, first bit
 * first. E is an even parity bit, O an odd parity bit, S a site (facility) code bit and C a card
 * number bit, so the standard 26-bit format is `ESSSSSSSSCCCCCCCCCCCCCCCCO`.
 */
object WiegandFormatTranslator {
    /** Written for a bit that none of the letters can name; each such bit comes with a warning. */
    private const val UNNAMED_BIT = 'X'

    data class Result(val cardFormat: String, val bitLength: Int, val warnings: List<String>)

    fun translate(binaryFormat: BinaryFormat): Result {
        val bitLength = binaryFormat.totalBits
        val letters = arrayOfNulls<Char>(bitLength)
        val warnings = mutableListOf<String>()
        for (field in binaryFormat.fields) {
            val letter = when (field.kind) {
                BinaryFieldKind.EVEN_PARITY -> 'E'
                BinaryFieldKind.ODD_PARITY -> 'O'
                BinaryFieldKind.FACILITY_CODE -> 'S'
                BinaryFieldKind.CARD_NUMBER -> 'C'
                else -> null
            }
            val bits = field.firstBit until field.firstBit + field.length
            if (letter == null) warnings.add("${field.kind} field at bits $bits has no Wiegand letter")
            for (bit in bits) {
                if (bit in letters.indices) letters[bit] = letter ?: UNNAMED_BIT
                else warnings.add("${field.kind} bit $bit lies outside the $bitLength-bit format")
            }
        }
        val cardFormat = letters.withIndex().joinToString("") { (bit, letter) ->
            (letter ?: UNNAMED_BIT.also { warnings.add("Bit $bit is covered by no field") }).toString()
        }
        return Result(cardFormat, bitLength, warnings)
    }
}
