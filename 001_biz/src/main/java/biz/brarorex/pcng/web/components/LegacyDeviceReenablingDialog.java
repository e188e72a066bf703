/*
 * Supplies a dialog's compatibility-risk message, formatted as HTML with the name of the running
 * application edition.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;

public abstract class LegacyDeviceReenablingDialog extends BaseJavascriptComponent {

    /**
     * <strong>Note:</strong> has HTML output.
     */
    public String getCompatibilityRiskMessage() {
        return formatHtml("legacy-device-reenabling.point.compatibility-risk",
                ApplicationInfo.getInstance().getApplicationEdition().name());
    }

}
