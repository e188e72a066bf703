/*
 * Renders the controls for one notification option and one delivery method. The enabled flag is
 * read and written straight through to the option, and labels come from the component messages.
 * The checkbox id, the options-area id and a generated JavaScript function all derive from the
 * option's notification code, so the checkbox's onchange call and the page-load call refer to the
 * same function.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.service.NotificationManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public abstract class NotificationOptions extends BaseComponent {

    public abstract NotificationMethod getDeliveryMethod();

    public abstract NotificationOption getNotificationOption();

    public abstract String getReasonName();

    public abstract NotificationManager getNotificationManager();

    public boolean isNotificationMethodEnabled() {
        return getNotificationOption().isNotificationMethodEnabled(getDeliveryMethod());
    }

    public void setNotificationMethodEnabled(boolean value) {
        getNotificationOption().setNotificationMethodEnabled(getDeliveryMethod(), value);
    }

    public String getMethodDescription() {
        String desc = getMessage(getDeliveryMethod().getName());
        // A method that the manager reports as not configured still gets its label, followed by
        // the method-disabled message in parentheses.
        if (!getNotificationManager().isNotificationMethodConfigured(getDeliveryMethod())) {
            desc += " (" + getMessage("method-disabled") + ")";
        }
        return desc;
    }

    public String formatReasonName() {
        String reason = getReasonName();
        // Null, empty or whitespace-only reason names fall back to the enabled message.
        if (StringUtils.isBlank(reason)) {
            reason = getMessage("enabled");
        }
        return reason;
    }

    private String getShowHideJSFunctionName() {
        // Dots and dashes are removed so the code can form part of a JavaScript identifier; for
        // example, a code of a.b-c gives setupNotificationabc.
        String uniqueName = getNotificationOption().getNotificationCode().replace(".", "").replace("-", "");
        return "setupNotification" + uniqueName;
    }

    public String getCheckboxId() {
        return "chk" + getNotificationOption().getNotificationCode();
    }

    public String getOptionsAreaId() {
        return "options" + getNotificationOption().getNotificationCode();
    }

    /**
     * Passes true so a user click animates the show or hide, unlike the false used for the initial
     * call on page load.
     */
    public String getShowHideJSOnchange() {
        return getShowHideJSFunctionName() + "(true);";
    }

    public String getShowHideJSFunction() {
        StringBuilder js = new StringBuilder();
        String ls = SystemUtils.LINE_SEPARATOR;
        String fnName = getShowHideJSFunctionName();
        String chkId = getCheckboxId();
        String optionsAreaId = getOptionsAreaId();

        js.append("function ").append(fnName).append("(animate) {").append(ls);

        // Show/hide the options section.
        js.append("  displayIfChecked('").append(chkId).append("', '").append(optionsAreaId).append("', animate);").append(ls);
        js.append("}").append(ls);
        js.append(ls);


        // Set the initial state on page load.
        js.append("$(function() {").append(ls);

        // Called with animate = false for initial page load.
        js.append("  ").append(fnName).append("(false);").append(ls);
        js.append("});");

        return js.toString();
    }


}
