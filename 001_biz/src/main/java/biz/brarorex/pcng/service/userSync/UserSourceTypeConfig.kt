/*
 * Reads the configured user-source type string and maps it to OptionsUserSourceType, falling back
 * to NONE whenever getEnum yields null.
 */
package biz.brarorex.pcng.service.userSync

import biz.brarorex.pcng.service.ConfigManager
import biz.brarorex.pcng.service.OptionsUserSourceType
import org.springframework.stereotype.Component

@Component
class UserSourceTypeConfig(private val configManager: ConfigManager) {
    fun get(): OptionsUserSourceType {
        return OptionsUserSourceType.getEnum(configManager.getString("user-source.type")) ?: OptionsUserSourceType.NONE
    }
}
