package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.service.ConfigManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Maps card ID sync settings to and from config keys: user-source.* and ldap.* for the primary
 * source, user-source.2.* and ldap.2.* for the second source.
 */
@Service
public class CardIdSyncSettings {
  private final ConfigManager configManager;

  public CardIdSyncSettings(final ConfigManager configManager) {
    this.configManager = configManager;
  }

  /**
   * Loads the primary and secondary card ID sync options of the primary user source.
   *
   * @param cardIdFieldConfigKey          config key used to store card_id field name.
   * @param defaultCardIdFieldValue       value to return if card ID config key is blank. This effectively
   *                                      defines the "default" value for the card config key.
   * @param secondaryCardIdFieldConfigKey config key used to store secondary card_id field name.
   * @return user source card ID settings
   */
  public UserSourceCardIdSettings load(
      final String cardIdFieldConfigKey,
      final String defaultCardIdFieldValue,
      final String secondaryCardIdFieldConfigKey
  ) {

    final CardIdSyncOption primaryCardOptions = new CardIdSyncOption();
    // The default name is kept even when sync is off, so a NONE primary still carries it.
    primaryCardOptions.setCardIdFieldName(defaultCardIdFieldValue);
    final CardIdSyncOption secondaryCardOptions = new CardIdSyncOption();

    // First check whether or not are updating the user details card ID, if we are then set the
    // appropriate card ID field name to the card_id field used.
    if (configManager.getBoolean("user-source.update-user-details-card-id", false)) {
      primaryCardOptions.setSyncMethod(SyncMethod.ADLDAPSYNC);
      primaryCardOptions.setCardIdFieldName(configManager.getString(cardIdFieldConfigKey, defaultCardIdFieldValue));
    }
    else if (configManager.getBoolean("user-source.auto-generate-user-details-card-id", false)) {
      primaryCardOptions.setSyncMethod(SyncMethod.AUTOGENERATE);
      primaryCardOptions.setGeneratedCardLength(configManager.getInteger("user-source.auto-generate-card-id-length"));
    }

    // Now lets deal with our "secondary" card. If we find "second-card-id-sync-method" key has a value then assume
    // we are using that for the secondary.
    SyncMethod syncMethod = SyncMethod.NONE;
    final String secondSyncMethod = configManager.getString("user-source.second-card-id-sync-method");
    if (StringUtils.isNotBlank(secondSyncMethod)) {
      // A non-blank stored value must match a SyncMethod constant name exactly, or valueOf throws
      // IllegalArgumentException. A blank value means NONE.
      syncMethod = SyncMethod.valueOf(configManager.getString("user-source.second-card-id-sync-method"));
    }
    secondaryCardOptions.setSyncMethod(syncMethod);

    // here's where we detect whether this secondary config is storing user details
    final String secondaryCardIdFieldName = configManager.getString(secondaryCardIdFieldConfigKey);
    // Here the secondary field name is taken whenever the key is non-blank, whatever the sync
    // method.
    if (StringUtils.isNotBlank(secondaryCardIdFieldName)) {
      secondaryCardOptions.setCardIdFieldName(secondaryCardIdFieldName);
    }

    if (syncMethod == SyncMethod.AUTOGENERATE) {
      secondaryCardOptions.setGeneratedCardLength(configManager.getInteger("user-source.auto-generate-second-card-id-length"));
    }

    return new UserSourceCardIdSettings(primaryCardOptions, secondaryCardOptions);
  }

  /**
   * Same as load, but reads the user-source.2.* keys. Note that its secondary method key is
   * "user-second-card-id-sync-method".
   */
  public UserSourceCardIdSettings loadSecondarySource(
      final String cardIdFieldConfigKey,
      final String defaultCardIdFieldValue,
      final String secondaryCardIdFieldConfigKey
  ) {
    final CardIdSyncOption primaryCardOptions = new CardIdSyncOption();
    final CardIdSyncOption secondaryCardOptions = new CardIdSyncOption();

    primaryCardOptions.setCardIdFieldName(defaultCardIdFieldValue);
    // First check whether or not are updating the user details card ID, if we are then set the
    // appropriate card ID field name to the card_id field used.
    if (configManager.getBoolean("user-source.2.update-user-details-card-id", false)) {
      primaryCardOptions.setSyncMethod(SyncMethod.ADLDAPSYNC);
      primaryCardOptions.setCardIdFieldName(configManager.getString(cardIdFieldConfigKey, defaultCardIdFieldValue));
    } else if (configManager.getBoolean("user-source.2.auto-generate-user-details-card-id", false)) {
      primaryCardOptions.setSyncMethod(SyncMethod.AUTOGENERATE);
      primaryCardOptions.setGeneratedCardLength(configManager.getInteger("user-source.2.auto-generate-card-id-length"));
    }

    // Now lets deal with our "secondary" card. If we find "second-card-id-sync-method" key has a value then assume
    // we are using that for the secondary.
    SyncMethod syncMethod = SyncMethod.NONE;
    final String secondSyncMethod = configManager.getString("user-source.2.user-second-card-id-sync-method");
    if (StringUtils.isNotBlank(secondSyncMethod)) {
      syncMethod = SyncMethod.valueOf(configManager.getString("user-source.2.user-second-card-id-sync-method"));
    }

    // Unlike load, the secondary field name is read only for ADLDAPSYNC, and it is taken even when
    // blank.
    if (syncMethod == SyncMethod.ADLDAPSYNC) {
      secondaryCardOptions.setCardIdFieldName(configManager.getString(secondaryCardIdFieldConfigKey));
    } else if (syncMethod == SyncMethod.AUTOGENERATE) {
      secondaryCardOptions.setGeneratedCardLength(configManager.getInteger("user-source.2.auto-generate-second-card-id-length"));
    }

    secondaryCardOptions.setSyncMethod(syncMethod);
    return new UserSourceCardIdSettings(primaryCardOptions, secondaryCardOptions);
  }

  /**
   * The field-name keys are fixed here. load reads back what this wrote only when it is called
   * with the same key names.
   */
  public void save(final UserSourceCardIdSettings userSourceCardIdSettings) {
    final CardIdSyncOption primaryCardId = userSourceCardIdSettings.getPrimary();

    String cardIdFieldConfigKey = "ldap.schema.user-card-id-field";
    String secondaryCardIdFieldConfigKey = "ldap.schema.user-second-card-id-field";
    // ADLDAPSYNC with a blank field name is stored as not syncing, and the field key is cleared.
    if (primaryCardId.getSyncMethod() == SyncMethod.ADLDAPSYNC && StringUtils.isNotBlank(primaryCardId.getCardIdFieldName())) {
      configManager.setBoolean("user-source.update-user-details-card-id", true);
      configManager.setString(cardIdFieldConfigKey, primaryCardId.getCardIdFieldName());
    }
    else {
      configManager.setBoolean("user-source.update-user-details-card-id", false);
      configManager.setString(cardIdFieldConfigKey, "");
    }

    // When auto-generate is off, the stored length is left as it was and the flag alone turns it
    // off.
    if (primaryCardId.getSyncMethod() == SyncMethod.AUTOGENERATE) {
      configManager.setBoolean("user-source.auto-generate-user-details-card-id", true);
      configManager.setInteger("user-source.auto-generate-card-id-length", primaryCardId.getGeneratedCardLength());
    } else {
      configManager.setBoolean("user-source.auto-generate-user-details-card-id", false);
    }

    final CardIdSyncOption secondaryCardId = userSourceCardIdSettings.getSecondary();
    // Written for every method, including NONE, so load always finds a non-blank value after a
    // save.
    configManager.setString("user-source.second-card-id-sync-method", secondaryCardId.getSyncMethod().toString());

    switch (secondaryCardId.getSyncMethod()) {
      case AUTOGENERATE:
        configManager.setInteger("user-source.auto-generate-second-card-id-length", secondaryCardId.getGeneratedCardLength());
        // no field name is used when auto-generating
        configManager.setString(secondaryCardIdFieldConfigKey, "");
        break;
      case ADLDAPSYNC:
        configManager.setString(secondaryCardIdFieldConfigKey, secondaryCardId.getCardIdFieldName());
        break;
      default:
        configManager.setString(secondaryCardIdFieldConfigKey, "");
        break;
    }
  }

  public void saveSecondarySource(final UserSourceCardIdSettings userSourceCardIdSettings) {
    final CardIdSyncOption primaryCardId = userSourceCardIdSettings.getPrimary();
    String cardIdFieldConfigKey = "ldap.2.schema.user-card-id-field";
    String secondaryCardIdFieldConfigKey = "ldap.2.schema.user-second-card-id-field";
    // Unlike save, a blank field name still sets the update flag here.
    if(primaryCardId.getSyncMethod() == SyncMethod.ADLDAPSYNC ) {
      configManager.setBoolean("user-source.2.update-user-details-card-id",true);
      configManager.setString(cardIdFieldConfigKey,primaryCardId.getCardIdFieldName());
    } else {
      configManager.setBoolean("user-source.2.update-user-details-card-id",false);
      configManager.setString(cardIdFieldConfigKey, "");
    }
    int primaryCardLength = primaryCardId.getGeneratedCardLength();
    if (primaryCardId.getSyncMethod() == SyncMethod.AUTOGENERATE) {
      configManager.setBoolean("user-source.2.auto-generate-user-details-card-id",true);
      configManager.setInteger("user-source.2.auto-generate-card-id-length",primaryCardLength);
    } else {
      configManager.setBoolean("user-source.2.auto-generate-user-details-card-id",false);
    }

    final CardIdSyncOption secondaryCardId = userSourceCardIdSettings.getSecondary();
    configManager.setString("user-source.2.user-second-card-id-sync-method", secondaryCardId.getSyncMethod().toString());

    switch (secondaryCardId.getSyncMethod()) {
      case AUTOGENERATE:
        configManager.setInteger("user-source.2.auto-generate-second-card-id-length", secondaryCardId.getGeneratedCardLength());
        configManager.setString(secondaryCardIdFieldConfigKey, "");
        break;
      case ADLDAPSYNC:
        configManager.setString(secondaryCardIdFieldConfigKey, secondaryCardId.getCardIdFieldName());
        break;
      default:
        configManager.setString(secondaryCardIdFieldConfigKey, "");
        break;
    }
  }
}
