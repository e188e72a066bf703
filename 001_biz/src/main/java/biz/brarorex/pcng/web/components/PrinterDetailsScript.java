/*
 * Backs a printer's script settings: at render time it loads the stored enabled flag and script
 * body, marks the line of the last recorded error, and warns about device hooks the device cannot
 * honour. On submit it checks, in order, the cancel button, the CanEditPrinters right, that the
 * printer being edited is still the one that was displayed, and the global feature switch. It then
 * compiles and runs the script, and compiles the common script if its file exists, in a Rhino
 * context to collect the hook functions the script defines. A script is stored only if it
 * compiles, runs and defines at least one hook, and the names of those hooks go into "script.data"
 * as JSON. That JSON is what the render-time hook checks read back on later visits.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.scripting.StandardRhinoContextFactory;
import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceScriptCompiler;
import biz.brarorex.pcng.scripting.print.PrintHookPoints;
import biz.brarorex.pcng.scripting.print.PrintScriptCompiler;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrintScriptPreview;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract accessors are left for the framework to implement as component properties.
 * displayedPrinterId carries the ID of the edited printer from render through to the form submit.
 */
public abstract class PrinterDetailsScript extends BaseComponent implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(PrinterDetailsScript.class);

    /**
     * Form state for the enable checkbox. At render it is true only if the stored flag and the
     * global feature switch are both on.
     */
    public abstract boolean isScriptEnabled();

    public abstract void setScriptEnabled(boolean value);

    public abstract String getScriptBody();

    public abstract void setScriptBody(String value);

    public abstract Printer getPrinter();

    /**
     * Set at render time and compared with getPrinter() on submit to detect that a different
     * printer is now being edited.
     */
    public abstract void setDisplayedPrinterId(long printerId);

    public abstract long getDisplayedPrinterId();

    /**
     * Only the value "CANCEL" is acted on, in formSubmit.
     */
    public abstract String getSelectedButton();

    /**
     * Set only when the stored script uses the job log hook and the device type lacks support for
     * it.
     */
    public abstract String getDeviceJobLogErrorDesc();

    public abstract void setDeviceJobLogErrorDesc(String deviceJobLogErrorDesc);

    /**
     * Set only when the stored script uses the login hook while an auto-login username is
     * configured.
     */
    public abstract String getDeviceGuestLoginWarnDesc();

    public abstract void setDeviceGuestLoginWarnDesc(String deviceGuestLoginWarnDesc);

    /**
     * Null clears the marker. 0 is used when the error belongs to the common script or no hook was
     * found, and otherwise the parsed line number is used, which may be null.
     */
    public abstract void setLastErrorLine(Integer lineNumber);

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract PrinterManager getPrinterManager();

    /**
     * During a rewind the submitted values are being read back, so loading stored values here
     * would overwrite what the user typed.
     */
    public void pageBeginRender(PageEvent event) {
        // Only synchronize the state if this is not an incoming form submit
        if (!event.getRequestCycle().isRewinding()) {

            // We store the ID into a page property so that if the printer data changes on the DB
            // we are
            // not affected in any detrimental way.
            setDisplayedPrinterId(getPrinter().getId());
            // The printer is re-read by ID, so attribute reads below use the manager's copy and
            // not the printer instance from getPrinter().
            Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());

            Attributes<PrinterAttribute> attributes = p.getAttributes();

            // After a failed submit the page holds error messages, so stored values are not
            // reloaded and the user's edited body and flag stay in the form.
            if (getPaperCutPage().getErrorMessages().isEmpty()) {
                setScriptEnabled(attributes.getBoolean("script.enabled", false) && isFeatureEnabled());

                String scriptBody = attributes.getLongString("script.body", "");
                // An empty or whitespace-only stored body is shown as the default template for
                // this printer kind.
                if (StringUtils.isBlank(scriptBody)) {
                    scriptBody = getDefaultScriptBody();
                }
                setScriptBody(scriptBody);

            }

            String scriptErrorDesc = attributes.getString("script.error-desc", "");
            // The stored description comes from an earlier runtime error. A line number is marked
            // only when the text does not contain the common script path.
            if (StringUtils.isNotBlank(scriptErrorDesc) && !isErrorInCommonScript(scriptErrorDesc)) {
                // We don't parse the line number in the common script.
                setLastErrorLine(parseLineNumberFromErrorMessage(scriptErrorDesc));
            }

            String scriptData = attributes.getString("script.data", "");
            // Hook support checks apply only to external devices, and only when hook data has been
            // stored.
            if (getPrinter().isExternalDevice() && !StringUtils.isEmpty(scriptData)) {
                checkForUnsupportedDeviceHooks(scriptData);
            }
        }
    }

    /**
     * Runs two independent checks, and each one can set its own message.
     */
    private void checkForUnsupportedDeviceHooks(String scriptData) {
        boolean deviceJobLogHookInUse = isScriptingHookInUse(
                scriptData,
                DeviceHookPoints.DeviceJobLogHook.getMethodName());
        // Support for the job log hook is a capability of the device type.
        if (deviceJobLogHookInUse && !isSupportDeviceJobLogHook()) {
            setDeviceJobLogErrorDesc(
                    this.format("hook-not-supported", DeviceHookPoints.DeviceJobLogHook));
        }
        boolean deviceLoginHookInUse = isScriptingHookInUse(
                scriptData,
                DeviceHookPoints.DeviceLoginHook.getMethodName());
        // The login hook is treated as unsupported whenever an auto-login username is set, so the
        // result is only a warning.
        if (deviceLoginHookInUse && !isSupportDeviceLoginHook()) {
            setDeviceGuestLoginWarnDesc(
                    this.format("hook-warning-with-guest-login", DeviceHookPoints.DeviceLoginHook));
        }
    }

    /**
     * Key of the array in the "script.data" JSON object, for example {"hooksInUse":["<hook
     * name>"]}.
     */
    private static final String HOOKS_IN_USE_KEY = "hooksInUse";

    /**
     * Serialises the hook names under HOOKS_IN_USE_KEY. If serialisation fails, "" is stored,
     * which the render-time check skips because it is empty.
     */
    private String convertScriptDataToJsonEncodedString(Set<String> hooksInUse) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> jsonData = new HashMap<>();
            jsonData.put(HOOKS_IN_USE_KEY, hooksInUse);
            return objectMapper.writeValueAsString(jsonData);
        } catch (IOException e) {
            logger.error("Unable to save script data", e);
            return "";
        }
    }

    /**
     * Any failure, such as malformed JSON, is logged and counted as the hook not being in use, so
     * no warning is shown.
     */
    private boolean isScriptingHookInUse(String scriptData, String hook) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode json = objectMapper.readTree(scriptData);

            Set<String> hooksInUse = objectMapper.convertValue(
                    json.get(HOOKS_IN_USE_KEY),
                    new TypeReference<Set<String>>() {});

            return hooksInUse.contains(hook);
        } catch (Exception e) {
            logger.error("Unable to determine if the hook \"{}\" is in use. Assume not enabled", hook, e);
            return false;
        }
    }

    private boolean isSupportDeviceJobLogHook() {
        // The device type is looked up by the name of the printer's device type.
        ExtDeviceType deviceType = ExtDeviceTypes.getType(getPrinter().getDeviceType().getName());
        return deviceType.supportsJobLogHook();
    }

    private boolean isSupportDeviceLoginHook() {
        Attributes<PrinterAttribute> attributes = getPrinter().getAttributes();
        Optional<String> autoLoginUsername = attributes.getString("ext-device.auth.auto-login-username");
        // Supported only when the attribute is absent.
        return autoLoginUsername.isEmpty();
    }

    /**
     * These getters read error state written outside this component. Missing attributes give "" or
     * 0.
     */
    public String getScriptDisabledReason() {
        Attributes<PrinterAttribute> attributes = getPrinter().getAttributes();
        return attributes.getString("script.disabled-reason", "");
    }

    public int getScriptErrorCount() {
        Attributes<PrinterAttribute> attributes = getPrinter().getAttributes();
        return attributes.getInteger("script.error-count", 0);
    }

    public String getScriptErrorDesc() {
        Attributes<PrinterAttribute> attributes = getPrinter().getAttributes();
        return attributes.getString("script.error-desc", "");
    }

    /**
     * The attribute is read as epoch milliseconds. Zero or a negative value means no error time,
     * and "" is returned.
     */
    public String getScriptErrorTime() {
        Attributes<PrinterAttribute> attributes = getPrinter().getAttributes();
        long errorTime = attributes.getLong("script.error-time", 0L);
        if (errorTime <= 0) {
            return "";
        }

        Date errorDate = new Date(errorTime);
        return formatDateTime(errorDate);
    }

    public void formSubmit(IRequestCycle cycle) {

        // Cancel returns to the summary tab without a rights check and without saving.
        if ("CANCEL".equals(getSelectedButton())) {
            ((PrinterDetails) cycle.getPage("PrinterDetails"))
                    .editPrinter(getDisplayedPrinterId(), PrinterDetails.Tab.SUMMARY);
            return;
        }

        AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        // Without the edit right a warning is added and nothing is saved.
        if (!rights.hasAccessRight(AccessRight.CanEditPrinters)) {
            getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // A mismatch means another printer was opened after this form was rendered. The edit is
        // abandoned so the displayed printer's values are not saved onto a different printer.
        if (getDisplayedPrinterId() != getPrinter().getId()) {
            Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
            // The displayed printer may no longer exist, so a placeholder name is used.
            String displayedName = p == null ? "(unknown)" : p.getLocalizedDisplayName(getLocale());
            logger.warn(
                    "Unable to save printer '{}' (Id: {}) when also editing '{}' (Id: {}).",
                    displayedName,
                    getDisplayedPrinterId(),
                    getPrinter().getLocalizedDisplayName(getLocale()),
                    getPrinter().getId());

            getPaperCutPage().addErrorMessage(getPaperCutPage().getConcurrentEditWarning(displayedName));

            // Abandon the current edit and return to the printer list page.
            if (getPage() instanceof PrinterDetails) {
                String parentListPage = ((PrinterDetails) getPage()).getParentListPage();
                cycle.activate(parentListPage);
            } else {
                cycle.activate("PrinterList");
            }

            return;
        }

        // Reached only if the submitted form has the flag set while the feature is off. It returns
        // without saving and without a page message, and only writes a log warning.
        if (isScriptEnabled() && !isFeatureEnabled()) {
            logger.warn("Attempt to enable scripting when feature is disabled.");
            return;
        }

        // A blank body is replaced before validation, so the stored body is never blank.
        if (StringUtils.isBlank(getScriptBody())) {
            setScriptBody(getDefaultScriptBody());
        }

        Attributes<PrinterAttribute> attr = getPrinter().getAttributes();
        // Filled only by a successful validation below, then written into "script.data".
        final Set<String> hooksInUse = new HashSet<>();
        if (isScriptEnabled()) {
            StandardRhinoContextFactory cxFactory = new StandardRhinoContextFactory(5000L);
            Context cx = cxFactory.enterContext();
            // Level -1 makes Rhino interpret the script instead of compiling it to bytecode.
            cx.setOptimizationLevel(-1);
            ScriptableObject scope;
            try {
                // The starting line of 1 makes the line numbers in error messages match the lines
                // in the editor.
                Script script =
                        cx.compileString(
                                getScriptBody(),
                                ScriptUtils.getScriptSourceName(getPrinter()),
                                1,
                                null);
                // The common script is only compiled, not run, so its syntax errors surface here.
                // Its path is used as the source name, which isCommonScriptException matches.
                File commonScriptFile = new File(getCommonScriptPathway());
                if (commonScriptFile.exists()) {
                    cx.compileString(
                            FileUtils.readFileToString(commonScriptFile, Charsets.UTF_8.name()),
                            getCommonScriptPathway(),
                            1,
                            null);
                }

                if (getPrinter().isExternalDevice()) {
                    // The security setting chooses between the full standard objects and the safe
                    // set, which leaves out Java access.
                    scope =
                            SecurityConfig.isDeviceScriptAllowUnsafeCode()
                                    ? cx.initStandardObjects()
                                    : cx.initSafeStandardObjects();

                    // Running the top-level code defines the script's functions in the scope, and
                    // it also runs any other top-level statements.
                    script.exec(cx, scope);

                    // Each known hook name counts only if the scope holds a function under that
                    // name.
                    for (DeviceHookPoints hookPoint : DeviceHookPoints.values()) {
                        Object funcObj = scope.get(hookPoint.getMethodName(), scope);
                        if (funcObj != Scriptable.NOT_FOUND && funcObj instanceof Function) {
                            hooksInUse.add(hookPoint.getMethodName());
                        }
                    }

                } else {
                    scope =
                            SecurityConfig.isPrintScriptAllowUnsafeCode()
                                    ? cx.initStandardObjects()
                                    : cx.initSafeStandardObjects();

                    script.exec(cx, scope);

                    for (PrintHookPoints hookPoint : PrintHookPoints.values()) {
                        Object funcObj = scope.get(hookPoint.getMethodName(), scope);
                        if (funcObj != Scriptable.NOT_FOUND && funcObj instanceof Function) {
                            hooksInUse.add(hookPoint.getMethodName());
                        }
                    }
                }
                // A script with no recognised hook is rejected and not saved, and the error names
                // the primary hook for this printer kind.
                if (hooksInUse.isEmpty()) {
                    getPaperCutPage().addErrorMessage(
                            format(
                                    "error-no-hooks",
                                    getPrinter().isExternalDevice()
                                            ? DeviceHookPoints.DeviceLoginHook.getMethodName()
                                            : PrintHookPoints.PrintJobHook.getMethodName()));

                    resetPrinterErrors();
                    setLastErrorLine(0);
                    return;
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "Error compiling printer script. Error: {} Script: {}",
                            e.getMessage(),
                            getScriptBody());
                }

                // This must come before setLastErrorLine, because resetPrinterErrors sets the line
                // back to null.
                resetPrinterErrors();
                // The error is attributed to the common script by its Rhino source name. The line
                // marker is set to 0 because the line number refers to that other file.
                if (isCommonScriptException(e)) {
                    getPaperCutPage()
                            .addErrorMessage(format("error-validating-common-script", e.getMessage()));

                    getPaperCutPage().addErrorMessage(
                            format(
                                    "error-common-script-location",
                                    getCommonScriptPathway()));
                    setLastErrorLine(0);
                } else {
                    getPaperCutPage()
                            .addErrorMessage(format("error-validating-script", e.getMessage()));

                    // The line is parsed from a "#<digits>" part of the message, and stays null if
                    // there is none.
                    setLastErrorLine(parseLineNumberFromErrorMessage(e.getMessage()));
                }
                return; // don't save invalid scripts
            } finally {
                // Pairs with enterContext above, on every path, including the early returns inside
                // try.
                Context.exit();
            }

            // Reached only when validation succeeded.
            attr.setLongString("script.body", getScriptBody(), 1000);
            attr.setInteger("script.compat-version", 1);
            attr.setBoolean("script.enabled", true);
            attr.setString("script.data", convertScriptDataToJsonEncodedString(hooksInUse));

            getApplicationLogManager()
                    .logInfo(
                            this.getClass(),
                            "PrinterDetailsScript.admin-modified-print-script",
                            getPaperCutPage().getPaperCutVisit().getUserName(),
                            getPrinter().getLocalizedDisplayName(getLocale()));

            // Old runtime error details are cleared once a new valid script is saved.
            resetPrinterErrors();

        } else {

            // Disabling changes only the flag, and the stored body and hook data are kept.
            attr.setBoolean("script.enabled", false);
        }

        // Both the enabled and the disabled paths save here.
        getPrinterManager().savePrinter(getPrinter());

        setPageStatusMessage(
                Messages.getString(
                        this.getClass(), getPage().getLocale(), "save-success"));
    }

    /**
     * Only Rhino exceptions carry a source name, so any other exception is treated as an error in
     * the printer's own script.
     */
    private boolean isCommonScriptException(Exception e) {
        if (e instanceof RhinoException rhinoE) {
            return StringUtils.isNotBlank(rhinoE.sourceName()) && isErrorInCommonScript(rhinoE.sourceName());
        }
        return false;
    }

    /**
     * Device printers and print queues each use their own common script path.
     */
    private String getCommonScriptPathway() {
        boolean isExternalDevice = getPrinter().isExternalDevice();
        return isExternalDevice
                ? DeviceScriptCompiler.DEVICE_SCRIPT_COMMON_PATH
                : PrintScriptCompiler.PRINT_SCRIPT_COMMON_PATH;
    }

    public String getScriptRuntimeErrorMessage() {
        return format("script-runtime-error", getScriptErrorCount());
    }

    /**
     * The line number comes from the stored error description and may be null.
     */
    public String getCommonScriptRuntimeErrorMessage() {
        return format(
                "common-script-runtime-error",
                parseLineNumberFromErrorMessage(getScriptErrorDesc()));
    }

    /**
     * A plain substring test on the common script path, applied to error text or to a source name.
     */
    public boolean isErrorInCommonScript(String error) {
        return error.contains(getCommonScriptPathway());
    }

    public String getScriptingToolTipMessage() {
        String messageKey =
                getPrinter().isExternalDevice()
                        ? "device-scripting-tooltip"
                        : "print-scripting-tooltip";
        return getMessage(messageKey);
    }

    public String getScriptingManualPage() {
        return getPrinter().isExternalDevice() ? "common/script-device" : "common/script";
    }

    /**
     * URLEncoder turns spaces into "+", so they are replaced with "%20" to read as spaces in the
     * mail client. The formatted message is then passed through HTML sanitising.
     */
    public String getShareScriptMessage() {
        final String supportEmail = ApplicationInfo.getInstance().getSupportEmail();
        final String emailLink =
                "<a href=\"mailto:"
                        + supportEmail
                        + "?subject="
                        + URLEncoder.encode(
                                getMessage("share-script-email-subject"), StandardCharsets.UTF_8)
                                .replace("+", "%20")
                        + "&body="
                        + URLEncoder.encode(
                                        getMessage("share-script-email-body"), StandardCharsets.UTF_8)
                                .replace("+", "%20")
                        + "\">"
                        + supportEmail
                        + "</a>";

        return WebUtils.sanitizeHtmlContent(format("share-script-message", emailLink));
    }

    /**
     * Builds a starter script: a comment header tailored to device or print scripting and an empty
     * function for the primary hook, so the default body defines that hook.
     */
    private String getDefaultScriptBody() {
        final boolean isExternalDevice = getPrinter().isExternalDevice();
        final String primaryHook =
                isExternalDevice
                        ? DeviceHookPoints.DeviceLoginHook.getMethodName()
                        : PrintHookPoints.PrintJobHook.getMethodName();
        final String valueProp =
                isExternalDevice
                        ? "Use Device Scripting to implement copy, scan, and fax policies at the MFD. "
                        : "Use Print Scripting to implement policies to change your users print behaviour. ";
        final String referenceToOtherScripting =
                isExternalDevice
                        ? "To implement Printing policies, try out our Print Scripting."
                        : "To implement copy, scan and faxing policies at the MFD, try out our Device Scripting.";
        return String.format(
                "//\r\n"
                    + "// %s \r\n"
                    + "// You don't have to be a programmer as there are many pre-written recipes available"
                    + " for you to use. \r\n"
                    + "// But if you're confident, you can write your own scripts in JavasScript using"
                    + " snippets \r\n"
                    + "// and the reference documentation.\r\n"
                    + "// %s \n"
                    + "//\r\n"
                    + "function %s(inputs, actions) {\r\n"
                    + "  // your script here\r\n"
                    + "}\r\n",
                valueProp, referenceToOtherScripting, primaryHook);
    }

    /**
     * Removes the four stored error attributes and clears the line marker. Callers must set a new
     * line after calling this, not before.
     */
    private void resetPrinterErrors() {
        // Clear out errors in preparation for re-submit.
        Attributes<PrinterAttribute> attributes = getPrinter().getAttributes();

        attributes.remove("script.disabled-reason");
        attributes.remove("script.error-count");
        attributes.remove("script.error-desc");
        attributes.remove("script.error-time");
        setLastErrorLine(null);
    }

    /**
     * Takes the digits after the first "#". For example "error on line #5" gives 5. No match, a
     * null message, or digits too large for an int all give null.
     */
    private Integer parseLineNumberFromErrorMessage(String errorMessage) {
        try {
            // Attempt to extract the line number portion of an error message. An example would be
            // "this error occurred on line #5"
            Pattern p = Pattern.compile("#(\\d+)");
            Matcher m = p.matcher(errorMessage);

            if (!m.find()) {
                return null;
            }

            return Integer.parseInt(m.group(1));

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The popup script comes from the PrintScriptPreview page for the given recipe URL and title.
     */
    public String getPreviewScriptOnClickJS(String recipeURL, String title) {
        IRequestCycle cycle = getPage().getRequestCycle();
        PrintScriptPreview page = (PrintScriptPreview) cycle.getPage("PrintScriptPreview");
        return page.getPopupJavaScriptForPage(recipeURL, title);
    }

    /**
     * Global switch for both print and device scripting, checked at render and again on submit.
     */
    public boolean isFeatureEnabled() {
        return SecurityConfig.isPrintAndDeviceScriptEnabled();
    }

    /**
     * The message names the configuration key that turns the feature on.
     */
    public String getWarningFeatureDisabled() {
        return format(
                "print-scripting-disabled", "security.print-and-device.script.enabled");
    }
}
