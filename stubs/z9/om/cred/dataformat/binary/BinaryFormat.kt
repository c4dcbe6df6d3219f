// Stand-in for the z9 platform's binary card formats; the platform itself is not part of this project.
package z9.om.cred.dataformat.binary

/** A card format's bit layout: [totalBits] bits, the fields counted from bit 0, the first sent. */
class BinaryFormat(
    var name: String? = null,
    var totalBits: Int = 0,
    var fields: List<BinaryField> = listOf(),
)

class BinaryField(var kind: BinaryFieldKind, var firstBit: Int, var length: Int)

enum class BinaryFieldKind { FACILITY_CODE, CARD_NUMBER, EVEN_PARITY, ODD_PARITY, OTHER }
