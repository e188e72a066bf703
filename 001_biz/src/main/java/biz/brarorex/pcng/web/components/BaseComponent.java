package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMessages;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IPageLoader;
import org.apache.tapestry.spec.IComponentSpecification;
import org.owasp.encoder.Encode;

/**
 * Base for components placed on a BasePaperCutPage. Messages are routed through
 * HtmlComponentMessages, and Spring beans are autowired once the component has loaded.
 */
public class BaseComponent extends org.apache.tapestry.BaseComponent {

    private HtmlComponentMessages messages;

    /**
     * @return whether all arguments in the format method should be escaped for HTML
     */
    public boolean htmlEscapeAllFormatArguments() {
        // This is read once in finishLoad when the messages wrapper is built. Overrides must
        // return a fixed value.
        return false;
    }

    @Override
    public IMessages getMessages() {
        // Returns null until finishLoad has run.
        return messages;
    }

    public ConfigManager getConfigManager() {
        // These helpers cast the page directly, so a page of another type gives a
        // ClassCastException. getPaperCutPage gives an IllegalArgumentException instead.
        return ((BasePaperCutPage) getPage()).getConfigManager();
    }

    public CreditUtilities getCreditUtilities() {
        return ((BasePaperCutPage) getPage()).getCreditUtilities();
    }

    public String formatCost(double value) {
        return getCreditUtilities().formatCost(value, getPage().getLocale());
    }

    // This should be used when the ENTIRE value string is stored in
    // the value - for example, in a text field where the user can type
    // in either an amount per page or a "$0.00 / page".
    public String formatCostSetting(double value) {
        // getLocale() is the page locale, the same locale formatCost uses.
        return getCreditUtilities().formatCostSetting(value, getLocale());
    }

    public String formatBalance(double value) {
        return getCreditUtilities().formatBalance(value, getLocale());
    }

    public String formatDateTime(Date date) {
        return ((BasePaperCutPage) getPage()).formatDateTime(date);
    }

    public String formatDate(Date date) {
        return ((BasePaperCutPage) getPage()).formatDate(date);
    }

    public String formatInteger(int value) {
        return ((BasePaperCutPage) getPage()).formatInteger(value);
    }

    public String formatHours(double hours) {
        return ((BasePaperCutPage) getPage()).formatHours(hours);
    }

    public String formatMegabytes(double mb) {
        return ((BasePaperCutPage) getPage()).formatMegabytes(mb);
    }

    public String formatBooleanYesNo(boolean value) {
        return ((BasePaperCutPage) getPage()).formatBooleanYesNo(value);
    }

    public String formatNumber(double num, int decimals) {
        return ((BasePaperCutPage) getPage()).formatNumber(num, decimals);
    }

    /**
     * Formats the value as a percentage using the page's formatting.
     */
    public String formatAsPercentage(double value) {
        return getPaperCutPage().formatAsPercentage(value);
    }

    /**
     * Find our enclosing page. Make certain that the component is only used in a
     * PaperCut page.
     */
    public BasePaperCutPage getPaperCutPage() {
        IPage p = getPage();
        if (!(p instanceof BasePaperCutPage)) {
            throw new IllegalArgumentException("Component must only be included in a PaperCut page.");
        }

        return (BasePaperCutPage) p;
    }

    public void setPageStatusMessage(String msg) {
        getPaperCutPage().addStatusMessage(msg);
    }

    public void setPageErrorMessage(String msg) {
        getPaperCutPage().addErrorMessage(msg);
    }
    /**
     * The CSRF token of the enclosing page.
     */
    public String getCsrfToken() {
        return getPaperCutPage().getCsrfToken();
    }
    @Nullable
    public Date getDefaultFilterMinDate() {
        // A null date means the filter has no lower bound.
        return getPaperCutPage().getDefaultFilterMinDate();
    }

    @Nullable
    public Date getDefaultFilterMaxDate() {
        // No maximum date by default
        return null;
    }

    public Locale getLocale() {
        return getPage().getLocale();
    }

    public List<String> getStatusMessages() {
        return getPaperCutPage().getStatusMessages();
    }

    public List<String> getErrorMessages() {
        return getPaperCutPage().getErrorMessages();
    }

    public List<String> getWarningMessages() {
        return getPaperCutPage().getWarningMessages();
    }

    public String getCacheParam() {
        return ApplicationInfo.getInstance().getCacheSerial();
    }

    /**
     * Get message but ensure it is safe for use in JS -- single quotes escaped and new lines removed
     */
    public String getMessageJSSafe(String key) {
        // Only single quotes are escaped, and CR/LF are dropped without a space: "It's\nok"
        // becomes "It\'sok". Double quotes and backslashes pass through, so the result suits
        // single-quoted JS strings only.
        return getMessage(key).replace("'", "\\'").replace("\r", "").replace("\n", "");
    }

    /**
     * Format the message and make the result safe for use in JS -- single quotes escaped and new lines removed
     */
    public String formatJSSafe(String key, String... args) {
        // Escaping runs after formatting, so quotes inside the arguments are escaped too.
        return format(key, args).replace("'", "\\'").replace("\r", "").replace("\n", "");
    }
    public String getAccessDeniedAlertJS() {
        // "return false" lets this text serve as a whole inline handler that shows the alert and
        // stops the default action.
        return "alert('" + WebUtils.escapeForSingleQuotedJSString(ErrorAccessDenied.getGeneralAccessDeniedMsg(getPage().getRequestCycle())) + "'); return false;";
    }

    @Override
    @Deprecated(since = "24.1.0")
    public String format(String key, Object[] arguments) {
        return super.format(key, arguments);
    }

    @Override
    @Deprecated(since = "24.1.0")
    public String format(String key, Object argument) {
        return super.format(key, argument);
    }

    @Override
    @Deprecated(since = "24.1.0")
    public String format(String key, Object argument1, Object argument2) {
        return super.format(key, argument1, argument2);
    }

    @Override
    @Deprecated(since = "24.1.0")
    public String format(String key, Object argument1, Object argument2, Object argument3) {
        return super.format(key, argument1, argument2, argument3);
    }

    /**
     * `format` method for messages that are inserted into HTML.
     */
    public String formatHtml(String key, Object... arguments) {
        // This uses the wrapper built in finishLoad and fails if it is called before then.
        return messages.formatHtml(key, arguments);
    }

    public String formatHtml(String key, @Nullable Object argument) {
        return messages.formatHtml(key, argument);
    }

    public String formatHtml(String key, @Nullable Object argument1, @Nullable Object argument2) {
        return messages.formatHtml(key, argument1, argument2);
    }

    public String formatHtml(String key, @Nullable Object argument1, @Nullable Object argument2, @Nullable Object argument3) {
        return messages.formatHtml(key, argument1, argument2, argument3);
    }

    /**
     * Wraps the given asset in a {@link CacheBustedAsset}.
     */
    public IAsset getCacheBustedAsset(IAsset asset) {
        return new CacheBustedAsset(asset);
    }

    @Override
    public void finishLoad(IRequestCycle cycle, IPageLoader loader, IComponentSpecification specification) {
        // The superclass load must finish before the page and base messages are used. Fields
        // marked @Autowired in subclasses stay null until the autowire call below.
        super.finishLoad(cycle, loader, specification);
        final Global global = (Global) getPage().getGlobal();
        global.getApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
        // The escaping choice and development-mode flag are fixed here, once per component
        // instance.
        messages = new HtmlComponentMessages(super.getMessages(), getPage(), htmlEscapeAllFormatArguments(), ApplicationInfo.getInstance().isDevelopmentMode());
    }

    public String htmlEncode(@Nullable String value) {
        return Encode.forHtml(value);
    }

}
