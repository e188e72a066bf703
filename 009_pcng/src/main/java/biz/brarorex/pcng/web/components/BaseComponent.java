package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.IPage;

/**
 * This is the base class for PaperCut components.
 * It overrides the org.apache.tapestry.BaseComponent to provide
 * a consistent place for adding component wide values.
 */
public class BaseComponent extends org.apache.tapestry.BaseComponent {

    /**
     * Like the other page helpers here, this casts directly and throws ClassCastException on a
     * page that is not a PaperCut page. getPaperCutPage throws IllegalArgumentException instead.
     */
    public ConfigManager getConfigManager() {
        return ((BasePaperCutPage)getPage()).getConfigManager();
    }

    public CreditUtilities getCreditUtilities() {
        return ((BasePaperCutPage)getPage()).getCreditUtilities();
    }

    public String formatCost(double value) {
        return getCreditUtilities().formatCost(value, getPage().getLocale());
    }

    public String formatCostSetting(double value) {
        return getCreditUtilities().formatCostSetting(value, getLocale());
    }

    public String formatBalance(double value) {
        return getCreditUtilities().formatBalance(value, getLocale());
    }

    public String formatDateTime(Date date) {
        return ((BasePaperCutPage)getPage()).formatDateTime(date);
    }

    public String formatDate(Date date) {
        return ((BasePaperCutPage)getPage()).formatDate(date);
    }

    public String formatInteger(int value) {
        return ((BasePaperCutPage)getPage()).formatInteger(value);
    }

    public String formatHours(double hours) {
        return ((BasePaperCutPage)getPage()).formatHours(hours);
    }

    public String formatMegabytes(double mb) {
        return ((BasePaperCutPage)getPage()).formatMegabytes(mb);
    }

    public String formatBooleanYesNo(boolean value) {
        return ((BasePaperCutPage)getPage()).formatBooleanYesNo(value);
    }

    public String formatNumber(double num, int decimals) {
        return ((BasePaperCutPage)getPage()).formatNumber(num, decimals);
    }

    /**
     * Formats the value as a percentage using the page.
     * @param value double percentage.
     * @return formatted percentage.
     */
    public String formatAsPercentage(double value) {
        return getPaperCutPage().formatAsPercentage(value);
    }

    /**
     * All message and status helpers go through this check, so this component can only be used
     * inside a PaperCut page.
     */
    public BasePaperCutPage getPaperCutPage() {

        IPage page = getPage();
        if (!(page instanceof BasePaperCutPage)) {
            throw new IllegalArgumentException("Component must only be included in a PaperCut page.");
        }

        return (BasePaperCutPage) page;
    }

    /**
     * Adds a status message to this page.
     * @param msg status message to set.
     */
    public void setPageStatusMessage(String msg) {
        getPaperCutPage().addStatusMessage(msg);
    }

    /**
     * Adds an error message to this page.
     * @param msg error message to set.
     */
    public void setPageErrorMessage(String msg) {
        getPaperCutPage().addErrorMessage(msg);
    }

    /**
     * Gives the start of the default log window. A setting of zero or less returns null, which
     * means no lower bound. With 7, the result is midnight seven days before today.
     */
    public Date getDefaultFilterMinDate() {
        int days = getConfigManager().getInteger("display.default-log-days-to-display");
        if (days <= 0) {
            return null;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -days);
            return DateTimeUtils.truncateTime(cal.getTime());
        }
    }

    public Date getDefaultFilterMaxDate() {
        // return as null, this will ensure nothing is filtered from max date
        return null;
    }

    /**
     * Provides the locale of the current page.
     * @return Locale of current page.
     */
    public Locale getLocale() {
        return this.getPage().getLocale();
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

    /*
     * This centralizes the cache string used in many references in the templates
     */
    protected String getCacheParam() {
        return ApplicationInfo.getInstance().getCacheSerial();
    }

    /*
     * Returns a message after escaping for use in JS
     */
    public String getMessageJSSafe(String key) {
        // Escapes single quotes and drops line breaks so the message can sit inside a
        // single-quoted JavaScript string.
        return getMessage(key)
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "");
    }

    /*
     * Returns a formatted message after escaping for use in JS
     */
    public String formatJSSafe(String key, String... args) {
        return format(key, args)
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "");
    }

}
