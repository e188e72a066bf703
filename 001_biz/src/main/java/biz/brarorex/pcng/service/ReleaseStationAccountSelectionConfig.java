package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manager service used from release services to determine initial account
 * selection settings.
 *
 * Note this is used where UI busy screen is being shown etc, not just on the
 * account selection screen.
 */
@Service
@Transactional(readOnly = true)
public class ReleaseStationAccountSelectionConfig
{
    private static final Logger logger = LoggerFactory.getLogger(ReleaseStationAccountSelectionConfig.class);

    private final ConfigManager configManager;
    private final boolean isMfEdition;

    @Autowired
    public ReleaseStationAccountSelectionConfig(ConfigManager configManager)
    {
        this.configManager = configManager;
        // The edition is read once here, so later edition changes are not seen by this instance.
        isMfEdition = ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.MF;
    }

    /**
     * This configuration is used to help determine which variant of the UI to show (i.e. either showing a
     * simple/icon heavy screen before print release while the account selection screen is being loaded,
     * or a more direct/detailed screen, without icons but progress indication instead).
     *
     * Since the conditional rules for applying different UI to the user are non-trivial (i.e. involve
     * both multiple config settings and application edition plus job details) it makes sense to encapsulate those
     * rules here.
     *
     * Note UI should use client side rules and cache to cater for slow responses for this call and
     * not aggressively set/unset UI - probably want to err on the side of caution to avoid "flip-flopping" UI showing
     * on the user.
     *
     * @return true if account selection should be prompted - otherwise the status, downloads, home/home, or whatever screen should be shown.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    public boolean isInitialSelectionEnabled(PrintEvent printEvent) {
        // this should be DEFAULT (MF specific behaviour) or Y(ES) if it is enabled in the config
        String defaultValue = "DEFAULT";
        // Upper-casing makes "y", "default" and "mobility" match too. The default is already upper
        // case, so an unset key still equals defaultValue.
        String configValue = configManager.getString("release-station.allow-account-selection", defaultValue).toUpperCase();

        logger.debug("Initial account selection config = '{}', isMf = {}", configValue, isMfEdition);

        // && binds tighter than ||, so this has three cases. "Y" always enables, "DEFAULT" enables
        // only on MF, and "MOBILITY" enables only for mobility print jobs. Any other value, such
        // as "N", disables. printEvent is only dereferenced in the MOBILITY case.
        boolean initialSelectionEnabled = "Y".equals(configValue)
                                          || defaultValue.equals(configValue) && isMfEdition
                                          || "MOBILITY".equals(configValue) && printEvent.isMobilityPrintJob();

        // A config that enables selection still gives false when editing is disabled globally.
        return initialSelectionEnabled && isEditingEnabled();
    }

    /**
     * @return true if user widgets (e.g. click to change) should be shown, and account selection editing is enabled.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isEditingEnabled() {
        // Both flags must be true; either one off disables editing and initial selection.
        boolean editingEnabled = configManager.getBoolean("ext-device.change-print-job-settings.account.enabled")
                                     && configManager.getBoolean("ext-device.show-print-job-account");

        logger.debug("Account selection editing enabled from global config = {}", editingEnabled);
        return editingEnabled;
    }
}
