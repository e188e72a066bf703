/*
 * Backs a notification checkbox for one delivery method on one notification option. It reads and
 * writes that method's enabled flag on the option object supplied by the subclass. The checkbox
 * id, the options area id and the JavaScript function name all derive from the option's
 * notification code, so the markup and the generated script find each other. The script defines a
 * toggle function that the checkbox's onchange handler calls with animation, and runs it once on
 * page load without animation to set the initial state.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.service.NotificationUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * A component for a checkbox and a text message with a (JS) show/hide method to
 * show/hide the message if the checkbox is enabled.
 */
public abstract class NotificationOptions extends BaseComponent {

    public abstract NotificationMethod getDeliveryMethod();


    public abstract NotificationOption getNotificationOption();


    public abstract String getReasonName();


    public boolean isNotificationMethodEnabled() {
        return getNotificationOption().isNotificationMethodEnabled(getDeliveryMethod());
    }


    public void setNotificationMethodEnabled(final boolean value) {
        getNotificationOption().setNotificationMethodEnabled(getDeliveryMethod(), value);
    }


    public String getMethodDescription() {
        // The delivery method's name is used as a message key. If NotificationUtils reports the
        // method as not configured, the label is suffixed with the method-disabled message in
        // parentheses.
        String desc = getMessage(getDeliveryMethod().getName());
        if (NotificationUtils.isNotificationMethodConfigured(getConfigManager(), getDeliveryMethod())) {
            return desc;
        }
        return desc + " (" + getMessage("method-disabled") + ")";
    }


    public String formatReasonName() {
        String reason = getReasonName();
        // If reason is blank, use message "enabled" just to make the label look
        // OK.
        if (StringUtils.isBlank(reason)) {
            reason = getMessage("enabled");
        }
        return reason;
    }


    private String getShowHideJSFunctionName() {
        // Dots and hyphens are stripped so that the code can form part of a JavaScript identifier.
        // For example, a code a.b-c gives setupNotificationabc. Codes differing only in those
        // characters yield the same name.
        final String uniqueName = getNotificationOption().getNotificationCode().replace(".", "").replace("-", "");
        return "setupNotification" + uniqueName;
    }


    public String getCheckboxId() {
        // Unlike the function name, the ids keep dots and hyphens, because the script passes them
        // to displayIfChecked as quoted strings.
        return "chk" + getNotificationOption().getNotificationCode();
    }


    public String getOptionsAreaId() {
        return "options" + getNotificationOption().getNotificationCode();
    }


    public String getShowHideJSOnchange() {
        return getShowHideJSFunctionName() + "(true);";
    }


    /**
     * JS function to show/hide the options area based on whether the checkbox is
     * enabled. Calls the JS function "displayIfChecked".
     */
    public String getShowHideJSFunction() {
        final StringBuilder js = new StringBuilder();
        final String ls = SystemUtils.LINE_SEPARATOR;

        final String fnName = getShowHideJSFunctionName();
        final String chkId = getCheckboxId();
        final String optionsAreaId = getOptionsAreaId();

        js.append("function ").append(fnName).append("(animate) {").append(ls);
        js.append("  displayIfChecked('").append(chkId).append("', '").append(optionsAreaId).append("', animate);").append(ls);
        js.append("}").append(ls);
        js.append(ls);
        js.append("$(function() {").append(ls);
        // Runs when the document is ready, with animate set to false, so the area's initial
        // visibility follows the checkbox state without animating.
        js.append("  ").append(fnName).append("(false);").append(ls);
        js.append("});");
        return js.toString();
    }


    public boolean isNotificationMethodConfigured(final NotificationMethod method) {
        return NotificationUtils.isNotificationMethodConfigured(getConfigManager(), method);
    }
}
