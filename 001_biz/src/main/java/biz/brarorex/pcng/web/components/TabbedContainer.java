package biz.brarorex.pcng.web.components;

import org.apache.commons.lang.StringUtils;

/**
 * Provides the tab names for tabbed containers 
 * (such as lists or details) 
 */
public abstract class TabbedContainer extends BaseComponent {
	
	/**
	 * tab-name: either a page name, or a name prefixed with '!' whose label
	 * is looked up from the "&lt;name&gt;-tab" message.
	 */
	public abstract String getTab();

    /**
     * The tab that is active
     */
    public abstract String getActiveTab();
    
    /**
     * Checks whether the current tab is the active one. If no active tab is set,
     * the current page name is used.
     * 
     * @return true if the current tab is active
     */
    public boolean isCurrentTabActive() {
    	String activeTab = null;
        if (StringUtils.isNotEmpty(getActiveTab())) {
        	activeTab = getActiveTab();
        } else {
        	activeTab = getPage().getPageName();
        }
        
        // The '!' is stripped before comparing, so a tab of "!details" is active when the active
        // tab or page name is "details".
        return getTabPageName(getTab()).equals(activeTab);
    }
    
    /**
     * Looks up the page by the stripped name, so a '!' tab checks the page named without the
     * prefix.
     */
    public boolean isCurrentTabNew() {
    	String pageName = getTabPageName(getTab());
    	return getPaperCutPage().getPage(pageName).isNew();
    }
    
    /**
     * Gets the page name from the given tab name. A leading '!' is stripped.
     * 
     * @param tabPageName
     * @return the page name
     */
    public String getTabPageName(String tabPageName) {
    	String resolvedTabPageName;

    	// isNotBlank keeps charAt(0) off an empty string. A name of only spaces is returned
    	// unchanged.
    	if ((StringUtils.isNotBlank(tabPageName)) && (tabPageName.charAt(0) == '!')) {
    		resolvedTabPageName = tabPageName.substring(1);
    	} else {
    		resolvedTabPageName = tabPageName;
    	}

    	return resolvedTabPageName;
    }

    /**
     * Gets the tab label from the given tab name. Names with a leading '!' use the
     * "&lt;name&gt;-tab" message, others use the page title.
     * 
     * @param tabPageName
     * @return the tab label
     */
    public String getTabLabel(String tabPageName) {
    	String label;

    	if ((StringUtils.isNotBlank(tabPageName)) && (tabPageName.charAt(0) == '!')) {
    		// For example, "!summary" uses the message "summary-tab" instead of a page title.
    		label = getPage().getMessage(tabPageName.substring(1) + "-tab");
    	} else {
    		label = getPaperCutPage().getPage(tabPageName).getPageTitle();
    	}

    	return label;
    }

}
