/*
 * Base class for setup wizard pages, which step through the page sequence returned by
 * getPageOrder. The navigation methods skip any page whose displayPage rejects the current
 * SetupData. That data is kept in the Visit under "setup.data", so all wizard pages in one session
 * share the same object. Before setup completes, rendering logs a visitor in with every access
 * right, and the first and verify pages can preload answers from setup-defaults.properties. After
 * setup completes, pageValidate redirects to Home and beginPageRender refuses users without admin
 * rights.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSetupPage extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(BaseSetupPage.class);

  /**
   * Navigation and getPageIndex rely on this sequence, and any name missing from it makes
   * getPageIndex throw.
   */
  private static final String[] PAGE_ORDER =
      new String[]{"SetupAdmin",
                   "SetupOrgType",
                   "SetupPrintCost",
                   "SetupUserCredit",
                   "SetupUserSource",
                   "SetupLDAPParams",
                   "SetupAzureADParams",
                   "SetupGSuiteLdapParams",
                   "SetupAADParams",
                   "SetupSambaParams",
                   "SetupUserGroup",
                   "SetupAccountSelection",
                   "SetupVerify",
                   "SetupCompleted"};


  /**
   * Taken from PAGE_ORDER directly, so a subclass that overrides getPageOrder does not change it.
   */
  public static final String START_PAGE = PAGE_ORDER[0];
  public static final String LAST_PAGE = "SetupVerify";

  private String _errorMessage;

  @Override
  public void pageValidate(PageEvent event) {
    WebUtils.ensureCompatibleBrowserForAdmin(event.getRequestCycle().getRequestContext().getRequest());
    if (getConfigManager().getBoolean("system.setup-completed")) {
      WebUtils.redirectToPage(event.getRequestCycle().getPage("Home"));
    }
  }
  
  private boolean isStartPage(PageEvent event) {
    return event.getPage().getPageName().equals(START_PAGE);
  }
  
  private boolean isLastPage(PageEvent event) {
    return event.getPage().getPageName().equals(LAST_PAGE);
  }
      
  /**
   * Loads the properties into the shared SetupData, fetched here through the SetupVerify page. If
   * that data asks to jump to verification and this page is not SetupVerify, the user is
   * redirected there. A load failure is only logged.
   */
  private void processSetupDefaults(PageEvent event, File setupDefaults) {
    
    logger.info("Using setup defaults: {}", setupDefaults.getAbsolutePath());

    boolean jumpToLastPage = false;
    
    Properties props = new Properties();
    
    BaseSetupPage lastPage =  (BaseSetupPage) event.getRequestCycle().getPage("SetupVerify");
    
    try(FileInputStream fin = new FileInputStream(setupDefaults)) {
      props.load(fin);
      logger.info("Page '{}' loaded setup defaults", event.getPage().getPageName());
      lastPage.getSetupData().loadFromProperties(props);            
      
      if (lastPage.getSetupData().isJumpToVerifyPage() && !isLastPage(event)) {
        logger.info("Sending user to setup verify page.");
        jumpToLastPage = true;
      }
    } catch (Exception e) {
      logger.error("Unable to load setup defaults. {}", e.getMessage(), e);
    }


    // The redirect sits outside the try, so anything redirectToPage throws is not swallowed by the
    // catch above.
    if (jumpToLastPage) {
      WebUtils.redirectToPage(lastPage);
    }
    
  }

  @Override
  public void beginPageRender() {
    // After setup, these pages render only for visits that hold some admin right; all others are
    // logged and sent to ErrorAccessDenied.
    if (getConfigManager().getBoolean("system.setup-completed", false)
        && !getPaperCutVisit().getAccessRights().hasAnyAdminRights()) {
      logger.error(ErrorAccessDenied.getGeneralAccessDeniedMsg(getRequestCycle()));
      throw new PageRedirectException("ErrorAccessDenied");
    }

    super.beginPageRender();
  }

  public void pageBeginRender(PageEvent event) {
    Visit visit = (Visit) getVisit();
    // While setup is incomplete, a visitor who is not logged in is logged in as "[setup wizard]"
    // with every AccessRight value.
    if (!visit.isLoggedIn() && !getConfigManager().getBoolean("system.setup-completed")) {
      AccessRightList rights = new AccessRightList(AccessRight.values());
      
      String userAgent = getRequestCycle().getRequestContext().getRequest().getHeader("User-Agent");
      visit.login("[setup wizard]", rights, LoginType.Admin, userAgent, getConfigManager(),
          getPaperCutGlobal(), false, Collections.emptySet(), null, null, Optional.empty(), "");
    }

    // For example, opening SetupAdmin while the defaults file exists in the data config directory
    // loads that file and may redirect to SetupVerify.
    if (isStartPage(event) || isLastPage(event)) {
      String confDir = ServerConfig.getInstance().getDataConfigPath();
      File setupDefaults = new File(confDir, "setup-defaults.properties");
      if (setupDefaults.exists()) {
        processSetupDefaults(event, setupDefaults);        
      }
    }
  }

  @Override
  @Nullable
  public AccessRightList getPageAccessRights() {
    return null;
  }

  /**
   * Scans forward from the current index and activates the first page whose displayPage accepts
   * the shared data. For example, from SetupUserSource (index 4) it tries SetupLDAPParams, then
   * SetupAzureADParams, and so on. If no later page accepts, it throws and nothing is activated.
   */
  public void gotoNextPage(String currentPage, IRequestCycle cycle) {
    int currentIndex = getPageIndex(currentPage);    
    BaseSetupPage nextPage = null;
    
    for (int i = currentIndex + 1; i < getPageOrder().length; i++) {
      BaseSetupPage page = (BaseSetupPage) cycle.getPage(getPageOrder()[i]);
      
      if (page.displayPage(getSetupData())) {
        nextPage = page;
        break;
      }
    }
    
    if (nextPage == null) {
      throw new IllegalArgumentException("Current page '" + currentPage
          + "' is the last page to display, cannot move next");
    }
    
    logger.debug("gotoNextPage: currentPage={}, nextPage={}", currentPage, nextPage.getPageName());
    
    cycle.activate(nextPage);
  }

  protected String[] getPageOrder() {
    return PAGE_ORDER; 
  }
  
  /**
   * Mirrors gotoNextPage but scans backward toward index 0, and it throws when no earlier page
   * accepts.
   */
  public void gotoPreviousPage(String currentPage, IRequestCycle cycle) {
    int currentIndex = getPageIndex(currentPage);    
    BaseSetupPage prevPage = null;
    
    for (int i = currentIndex - 1; i >= 0; i--) {
      BaseSetupPage page = (BaseSetupPage) cycle.getPage(getPageOrder()[i]);
      
      if (page.displayPage(getSetupData())) {
        prevPage = page;
        break;
      }
    }
    
    if (prevPage == null) {
      throw new IllegalArgumentException("Current page '" + currentPage
          + "' is the last page to display, cannot move next");
    }
    
    logger.debug("gotoPreviousPage: currentPage={}, nextPage={}", currentPage, prevPage.getPageName());
    
    cycle.activate(prevPage);
  }
  
  
  /**
   * Returns without activating anything when the named page's displayPage rejects the data, and
   * throws from getPageIndex when the name is not in the sequence.
   */
  public void gotoPage(String pageName, IRequestCycle cycle) {        
    BaseSetupPage page = (BaseSetupPage) cycle.getPage(getPageOrder()[getPageIndex(pageName)]);
    
    if (page.displayPage(getSetupData())) {
      logger.debug("gotoPage: pageName={}", pageName);
      cycle.activate(page);
    }
  }
  
  /**
   * Linear search of getPageOrder that throws IllegalArgumentException instead of returning -1.
   */
  private int getPageIndex(String page) {
    int currentIndex = -1;    
    for (int i = 0; i < getPageOrder().length; i++) {
      String pageName = getPageOrder()[i];
      if (pageName.equals(page)) {
        currentIndex = i;
        break;
      }
    }
    
    if (currentIndex < 0) {
      throw new IllegalArgumentException("The page '" + page + "' does not exist in PAGE_ORDER");
    }
    
    return currentIndex;
  }
  
  /**
   * Override in the child class to indicate whether the page should be shown on the workflow
   */
  protected boolean displayPage(SetupData data) {    
    return true;
  }
  
  /**
   * Creates the data lazily on first access per visit through the createSetupData hook, which
   * subclasses may override to supply their own instance.
   */
  public synchronized SetupData getSetupData() {
    Visit visit = (Visit) getVisit();
    SetupData data = (SetupData) visit.getData("setup.data");
    if (data == null) {
      data = createSetupData();
      setSetupData(data);
    }
    return data;
  }

  protected void setSetupData(SetupData data) {
    Visit visit = (Visit) getVisit();
    visit.setData("setup.data", data);
  }

  protected SetupData createSetupData() {
    return new SetupData();
  }

  /**
   * The next getSetupData call after this creates a fresh instance.
   */
  public synchronized void clearSetupData() {
    Visit visit = (Visit) getVisit();
    visit.clearData("setup.data");
  }

  public String getErrorMessage() {
    return _errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    _errorMessage = errorMessage;
  }

  @Override
  public String getPageTitle() {
    return getMessages().getMessage("title");
  }

  /**
   * These labels come from the BaseSetupPage message bundle for the page's locale, so every
   * subclass shows the same texts.
   */
  public String getNextText() {
    return "" + Messages.getString(BaseSetupPage.class, getLocale(), "next", new String[0]);
  }

  public String getPreviousText() {
    return "" + Messages.getString(BaseSetupPage.class, getLocale(), "previous", new String[0]);
  }

  public String getRestartText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "restart", new String[0]);
  }

  public String getSkipText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "skip", new String[0]);
  }

  public String getCreateAccountStepText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "step.create.account", new String[0]);
  }

  public String getChooseOrganizationTypeText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "step.choose.organization.type", new String[0]);
  }

  public String getSetDefaultCostsStepText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "step.set.default.costs", new String[0]);
  }

  public String getSyncUsersStepText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "step.sync.users", new String[0]);
  }

  public String getFinishStepText() {
    return Messages.getString(BaseSetupPage.class, getLocale(), "step.finish", new String[0]);
  }
}
