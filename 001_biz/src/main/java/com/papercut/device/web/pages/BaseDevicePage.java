package com.papercut.device.web.pages;

import biz.brarorex.pcng.util.Formatter;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.tapestry.Visit;

import java.util.Date;
import java.util.List;

import org.apache.tapestry.html.BasePage;

/**
 * The base of the device pages of the Tapestry web UI: page title, the messages kept on the
 * session's Visit, and formatting in the page's locale.
 */
public abstract class BaseDevicePage extends BasePage {

	public abstract ExtDeviceAPI getExtDeviceAPI();

    /**
     * Gets the title of the current page (from the page message file).
     *
     * @return The title
     */
    public String getPageTitle()
    {
        String pageTitle = getMessage("title");
        // The placeholder check ignores case, so a missing "title" message falls back to the page
        // name, e.g. page "Login" gives "[LOGIN TITLE]".
        if ("[title]".equalsIgnoreCase(pageTitle)) {
            return "[" + (getPageName()).toUpperCase() + " TITLE]";
        } else {
            return pageTitle;
        }
    }
    
    /**
     * Messages are stored on the session's Visit, not the page, so they persist across requests
     * until cleared.
     */
    public List<String> getErrorMessages() { 
        return getPaperCutVisit().getErrorMessages(); 
    }

    public void addErrorMessage(String errorMessage) { 
        getPaperCutVisit().addErrorMessage(errorMessage); 
    }

    public void clearErrorMessages() { 
        getPaperCutVisit().clearErrorMessages(); 
    }

    public List<String> getWarningMessages() { 
        return getPaperCutVisit().getWarningMessages(); 
    }

    public void addWarningMessage(String warningMessage) { 
        getPaperCutVisit().addWarningMessage(warningMessage); 
    }

    public void clearWarningMessages() { 
        getPaperCutVisit().clearWarningMessages(); 
    }

    public List<String> getStatusMessages() { 
        return getPaperCutVisit().getStatusMessages(); 
    }

    public void addStatusMessage(String statusMessage) { 
        getPaperCutVisit().addStatusMessage(statusMessage); 
    }

    public void clearStatusMessages() { 
        getPaperCutVisit().clearStatusMessages(); 
    }
    
    /**
     * Gets the Tapestry Visit attached to the Session.
     * @return The Visit object
     */
    public Visit getPaperCutVisit() {
        // Throws ClassCastException if the session's visit object is not a PaperCut Visit.
        return (Visit)getVisit();
    }
    
    /**
     * @param value The balance to format.
     * @return The balance formatted as a String in the page's locale.
     */
    public String formatBalance(double value) {
        // Balance formatting is delegated to the device API, using this page's locale.
        return getExtDeviceAPI().formatBalance(value, getLocale());
    }
    
    public String formatTime(Date date) {
        return Formatter.formatTime(date, getLocale());  
    }
    
    public String formatDateTime(Date date) {
        return Formatter.formatStandardDateTime(date, getLocale());  
    }
    
    public String formatNumber(double num,int decs) {
        return Formatter.formatNumber(num, decs,this.getPage().getLocale());
    }
}
