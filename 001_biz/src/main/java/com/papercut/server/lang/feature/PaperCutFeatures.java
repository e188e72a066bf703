package com.papercut.server.lang.feature;

import org.togglz.core.Feature;
import org.togglz.core.context.FeatureContext;

/**
 * Feature toggles. Their states are kept by Togglz (see PaperCutFeaturesConfig); a feature with no
 * stored state is off.
 */
public enum PaperCutFeatures implements Feature {

    DIRECT_PRINTING,
    MS_IMAP_OAUTH,
    SCAN_ACTION_ENHANCED_METADATA,
    SCAN_ARCHIVING,
    SCAN_REPORTING,
    XEROX_MIMIC_FIRST_GEN;

    public boolean isActive() {
        return FeatureContext.getFeatureManager().isActive(this);
    }
}
