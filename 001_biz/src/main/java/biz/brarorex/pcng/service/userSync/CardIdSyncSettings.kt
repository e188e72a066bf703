/*
 * Maps card ID sync options to and from flat configuration keys. There is one load/save pair for
 * the first user source and one for the second, whose keys are prefixed user-source.2 and ldap.2.
 * Loading turns stored flags, names and lengths into a primary and a secondary CardIdSyncOption,
 * returned as UserSourceCardIdSettings; saving writes the same keys back from such a pair. The
 * primary method comes from two boolean flags, while the secondary method comes from a stored
 * SyncMethod name.
 */
package biz.brarorex.pcng.service.userSync

import biz.brarorex.pcng.service.ConfigManager
import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Service

/**
 * This class is a helper to load / save the primary and secondary userSourceCardIdSettings.
 */
@Service
class CardIdSyncSettings(
    private val configManager: ConfigManager
) {

    fun load(
        cardIdFieldConfigKey: String,
        defaultCardIdFieldValue: String,
        secondaryCardIdFieldConfigKey: String
    ): UserSourceCardIdSettings {
        val primaryCardOptions = CardIdSyncOption()
        primaryCardOptions.cardIdFieldName = defaultCardIdFieldValue

        val secondaryCardOptions = CardIdSyncOption()

        // The update flag is checked first and wins if both flags are true. If neither is set, the
        // primary stays NONE but keeps defaultCardIdFieldValue as its field name.
        if (configManager.getBoolean("user-source.update-user-details-card-id", false)) {
            primaryCardOptions.syncMethod = SyncMethod.ADLDAPSYNC
            primaryCardOptions.cardIdFieldName =
                configManager.getString(
                    cardIdFieldConfigKey,
                    defaultCardIdFieldValue
                )
        } else if (configManager.getBoolean("user-source.auto-generate-user-details-card-id", false)) {
            primaryCardOptions.syncMethod = SyncMethod.AUTOGENERATE
            primaryCardOptions.generatedCardLength =
                configManager.getInteger("user-source.auto-generate-card-id-length")
        }

        // A blank or missing name means NONE. Any other text must match a SyncMethod constant name
        // exactly, or valueOf throws IllegalArgumentException.
        var syncMethod: SyncMethod =
            if (StringUtils.isBlank(configManager.getString("user-source.second-card-id-sync-method")))
                SyncMethod.NONE
            else
                SyncMethod.valueOf(configManager.getString("user-source.second-card-id-sync-method"))
        secondaryCardOptions.syncMethod = syncMethod
        val secondaryCardIdFieldName =
            configManager.getString(secondaryCardIdFieldConfigKey)
        // The field name is taken whatever the secondary method is, so it is set even for NONE or
        // AUTOGENERATE. A blank value leaves it null.
        if (StringUtils.isNotBlank(secondaryCardIdFieldName)) {
            secondaryCardOptions.cardIdFieldName = secondaryCardIdFieldName
        }

        // Only AUTOGENERATE reads a stored length; for any other method the length stays at the
        // default of 8.
        if (syncMethod == SyncMethod.AUTOGENERATE) {
            secondaryCardOptions.generatedCardLength =
                configManager.getInteger("user-source.auto-generate-second-card-id-length")
        }

        return UserSourceCardIdSettings(
            primaryCardOptions,
            secondaryCardOptions
        )
    }

    /**
     * Follows load's steps for the second user source's keys. The secondary field name is read
     * only under ADLDAPSYNC, where it is taken even if blank.
     */
    fun loadSecondarySource(
        cardIdFieldConfigKey: String,
        defaultCardIdFieldValue: String,
        secondaryCardIdFieldConfigKey: String
    ): UserSourceCardIdSettings {
        val primaryCardOptions = CardIdSyncOption()
        val secondaryCardOptions = CardIdSyncOption()

        primaryCardOptions.cardIdFieldName = defaultCardIdFieldValue

        if (configManager.getBoolean("user-source.2.update-user-details-card-id", false)) {
            primaryCardOptions.syncMethod = SyncMethod.ADLDAPSYNC
            primaryCardOptions.cardIdFieldName =
                configManager.getString(
                    cardIdFieldConfigKey,
                    defaultCardIdFieldValue
                )
        } else if (configManager.getBoolean("user-source.2.auto-generate-user-details-card-id", false)) {
            primaryCardOptions.syncMethod = SyncMethod.AUTOGENERATE
            primaryCardOptions.generatedCardLength =
                configManager.getInteger("user-source.2.auto-generate-card-id-length")
        }


        // Reads a different key name than load does, namely user-second-card-id-sync-method rather
        // than second-card-id-sync-method, which matches what saveSecondarySource writes.
        var syncMethod: SyncMethod
        if (StringUtils.isBlank(configManager.getString("user-source.2.user-second-card-id-sync-method")))
            syncMethod = SyncMethod.NONE
        else
            syncMethod = SyncMethod.valueOf(
                (configManager.getString("user-source.2.user-second-card-id-sync-method"))
            )

        if (syncMethod == SyncMethod.ADLDAPSYNC) {
            secondaryCardOptions.cardIdFieldName =
                configManager.getString(secondaryCardIdFieldConfigKey)
        } else if (syncMethod == SyncMethod.AUTOGENERATE) {
            secondaryCardOptions.generatedCardLength =
                configManager.getInteger("user-source.2.auto-generate-second-card-id-length")
        }
        secondaryCardOptions.syncMethod = syncMethod

        return UserSourceCardIdSettings(primaryCardOptions, secondaryCardOptions)
    }

    fun save(userSourceCardIdSettings: UserSourceCardIdSettings) {
        val primaryCardId = userSourceCardIdSettings.primary
        val cardIdFieldConfigKey =
            "ldap.schema.user-card-id-field"
        val secondaryCardIdFieldConfigKey =
            "ldap.schema.user-second-card-id-field"

        // Sync is switched on only when a field name is also present. For example, ADLDAPSYNC with
        // a blank name saves both flags as false and clears the field key, so a later load returns
        // NONE.
        if (primaryCardId.syncMethod == SyncMethod.ADLDAPSYNC && StringUtils.isNotBlank(
                primaryCardId.cardIdFieldName
            )
        ) {
            configManager.setBoolean("user-source.update-user-details-card-id", true)
            configManager.setString(
                cardIdFieldConfigKey,
                primaryCardId.cardIdFieldName
            )
        } else {
            configManager.setBoolean("user-source.update-user-details-card-id", false)
            configManager.setString(cardIdFieldConfigKey, "")
        }
        // This check is independent of the one above, and at most one flag ends up true because
        // syncMethod holds a single value. When auto-generate is off, the stored length is left as
        // it was.
        if (primaryCardId.syncMethod == SyncMethod.AUTOGENERATE) {
            configManager.setBoolean("user-source.auto-generate-user-details-card-id", true)
            configManager.setInteger(
                "user-source.auto-generate-card-id-length",
                primaryCardId.generatedCardLength
            )
        } else {
            configManager.setBoolean("user-source.auto-generate-user-details-card-id", false)
        }

        var secondaryCardId = userSourceCardIdSettings.secondary
        // Written as the enum name so that load's valueOf can read it back. NONE is stored as its
        // name rather than as blank, and it still loads as NONE.
        configManager.setString("user-source.second-card-id-sync-method", secondaryCardId.syncMethod.toString())

        // Only ADLDAPSYNC keeps a secondary field name; every other method clears that key. A
        // length is written only for AUTOGENERATE.
        when (secondaryCardId.syncMethod) {
            SyncMethod.ADLDAPSYNC -> {
                configManager.setString(
                    secondaryCardIdFieldConfigKey,
                    secondaryCardId.cardIdFieldName
                )
            }
            SyncMethod.AUTOGENERATE -> {
                configManager.setInteger(
                    "user-source.auto-generate-second-card-id-length",
                    secondaryCardId.generatedCardLength
                )
                configManager.setString(secondaryCardIdFieldConfigKey, "")
            }
            else -> {
                configManager.setString(secondaryCardIdFieldConfigKey, "")
            }
        }
    }


    /**
     * Mirrors save using the second source's keys. Unlike save, it enables primary sync for
     * ADLDAPSYNC even when the field name is blank.
     */
    fun saveSecondarySource(userSourceCardIdSettings: UserSourceCardIdSettings) {
        val primaryCardId = userSourceCardIdSettings.primary
        val cardIdFieldConfigKey =
            "ldap.2.schema.user-card-id-field"
        val secondaryCardIdFieldConfigKey =
            "ldap.2.schema.user-second-card-id-field"

        if (primaryCardId.syncMethod == SyncMethod.ADLDAPSYNC) {
            configManager.setBoolean("user-source.2.update-user-details-card-id", true)
            configManager.setString(
                cardIdFieldConfigKey,
                primaryCardId.cardIdFieldName
            )
        } else {
            configManager.setBoolean("user-source.2.update-user-details-card-id", false)
            configManager.setString(cardIdFieldConfigKey, "")
        }

        val primaryCardLength = primaryCardId.generatedCardLength
        if (primaryCardId.syncMethod == SyncMethod.AUTOGENERATE) {
            configManager.setBoolean("user-source.2.auto-generate-user-details-card-id", true)
            configManager.setInteger("user-source.2.auto-generate-card-id-length", primaryCardLength)
        } else {
            configManager.setBoolean("user-source.2.auto-generate-user-details-card-id", false)
        }

        val secondaryCardId = userSourceCardIdSettings.secondary
        configManager.setString(
            "user-source.2.user-second-card-id-sync-method",
            secondaryCardId.syncMethod.toString()
        )

        // Applies the same rules as save's secondary branch: the field name is kept only for
        // ADLDAPSYNC, and the length is stored only for AUTOGENERATE.
        when (secondaryCardId.syncMethod) {
            SyncMethod.ADLDAPSYNC -> {
                configManager.setString(
                    secondaryCardIdFieldConfigKey,
                    secondaryCardId.cardIdFieldName
                )
            }
            SyncMethod.AUTOGENERATE -> {
                configManager.setInteger(
                    "user-source.2.auto-generate-second-card-id-length",
                    secondaryCardId.generatedCardLength
                )
                configManager.setString(secondaryCardIdFieldConfigKey, "")
            }
            else -> {
                configManager.setString(secondaryCardIdFieldConfigKey, "")
            }
        }
    }
}
