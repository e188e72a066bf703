package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.html.BasePage;

/**
 * Logout completes in the validate phase: the session is invalidated and the browser redirected
 * before anything renders.
 */
public abstract class LogoutRedirector 
        extends BasePage
        implements PageValidateListener
{
    public abstract void setLoginType(LoginType value);
    public abstract LoginType getLoginType();
    
    public void pageValidate(PageEvent event)
    {
        Home homePage = (Home)event.getRequestCycle().getPage("Home");
        
        // make sure we clear any callback object left over on the home page:
        homePage.setCallback(null);

        // make sure to invalidate the servlet session so that logging
        // out is complete:
        event.getRequestCycle().getRequestContext().getSession().invalidate();
        
        // getLoginType is null when the page is requested directly; fall back to User as doLogout does.
        LoginType loginType = getLoginType();
        if (loginType == null)
            loginType = LoginType.User;
        WebUtils.redirectToURL(event.getRequestCycle(), "/" + loginType.getLoginURLSuffix());
    }
    
    public void doLogout(LoginType loginType)
    {
        Visit v = (Visit)getPage().getVisit();
        v.logout();
        
        // A null type falls back to User so that the redirect target can always be built.
        if (loginType == null)
            loginType = LoginType.User;
        
        // put the login type on the page so that it can be read at event time (and redirect
        // to the appropriate login page depending on the login type).
        setLoginType(loginType);
        
        // This logout redirector is a simple page which will redirect back to the login page.
        getRequestCycle().activate(this);
    }
}
