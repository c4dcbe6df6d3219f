/*
 * Loads the driver's texts from a resource bundle once, on first use, and returns them by key.
 */
package z9.drivers.zkteco.omni

import java.util.ResourceBundle

/** The driver's texts, from `z9/drivers/zkteco/omni/messages.properties`. */
object Messages {
    private val bundle: ResourceBundle = ResourceBundle.getBundle("z9.drivers.zkteco.omni.messages")

    /**
     * An unknown key throws MissingResourceException rather than returning null.
     */
    fun getString(key: String): String = bundle.getString(key)
}
