// Stand-in for the z9 platform's logger factory; the platform itself is not part of this project.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object UnobfuscatedLoggerFactory {
    /** Log4j's logger for [cls]; the package and name only label it on the platform. */
    @Suppress("UNUSED_PARAMETER")
    fun getLogger(cls: Class<*>, packageName: String, name: String): Logger = LogManager.getLogger(cls)
}
