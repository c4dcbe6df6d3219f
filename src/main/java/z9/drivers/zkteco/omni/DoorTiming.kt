/*
 * Converts door timings from milliseconds to whole seconds, clamped to 1..254, and builds a
 * momentary unlock command with the seconds as two hex digits. Strike and held times default to 5
 * and 10 seconds, and a positive strike override takes precedence.
 */
package z9.drivers.zkteco.omni

import z9.om.dev.types.DoorConfig

object DoorTiming {
    const val DRIVER_TIME_OPTION = "Door1Drivertime"
    const val DETECTOR_TIME_OPTION = "Door1Detectortime"

    const val MIN_SECONDS = 1
    const val MAX_SECONDS = 254

    /**
     * Converts configured strike time (milliseconds) to seconds for ZK "Driver Time".
     *
     * Defaults to 5 seconds when unset/invalid.
     */
    fun strikeTimeSeconds(doorConfig: DoorConfig?): Int {
        return toSeconds(doorConfig?.strikeTime, defaultMillis = 5000)
    }

    fun heldTimeSeconds(doorConfig: DoorConfig?): Int {
        return toSeconds(doorConfig?.heldTime, defaultMillis = 10000)
    }

    fun momentaryUnlockSeconds(doorConfig: DoorConfig?, strikeTimeOverride: Int?): Int {
        return if (strikeTimeOverride != null && strikeTimeOverride > 0) {
            toSeconds(strikeTimeOverride, defaultMillis = 5000)
        } else {
            strikeTimeSeconds(doorConfig)
        }
    }

    fun momentaryUnlockCommand(seconds: Int): String {
        val clamped = seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)
        // For example, 5 seconds gives "01010105" and 254 gives "010101FE".
        return String.format("010101%02X", clamped)
    }

    internal fun toSeconds(millis: Int?, defaultMillis: Int): Int {
        // Null, zero or negative input falls back to the default.
        val ms = (millis ?: 0).let { if (it > 0) it else defaultMillis }
        // Rounds up, so 1500 ms gives 2 seconds; the Long math avoids overflow near Int.MAX_VALUE.
        val seconds = ((ms.toLong() + 999) / 1000L).toInt()
        return seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)
    }
}
