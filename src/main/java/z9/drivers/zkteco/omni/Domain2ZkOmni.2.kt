package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

// When true, personal identifying information (PII) fields such as passwords, card numbers
// and PINs are meant to be kept out of the logs.
const val NO_PII: Boolean = false

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2ZkOmni::class.java,
    "z9.drivers.zkteco.omni",
    "Domain2ZkOmni"
)

/**
 * PIN lengths are bounded to 1..6 characters.
 */
private const val MAX_PIN_LEN: Int = 6
private const val MIN_PIN_LEN: Int = 1

private const val VERIFY_TYPE_PASSWORD: String = "3"
/**
 * User table card numbers are limited to 32 bits, half the 64 allowed for MUL-CARD users.
 */
private const val MAX_USER_TABLE_CARD_BITS: Int = 32

// Maximum number of card number bits for users on MUL-CARD devices.
internal const val MAX_MUL_CARD_USER_CARD_BITS: Int = 64
