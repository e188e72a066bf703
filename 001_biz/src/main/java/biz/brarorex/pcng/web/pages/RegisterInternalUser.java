/*
 * Self-registration page for internal users, open to anonymous visitors. It works only while both
 * the internal-users and self-registration settings are on. Before rendering, a visitor is logged
 * out when either setting is off, and is then sent to HTTPS when SSL is required. After a user
 * registers, the getUser property drives the confirmation text, the email notice and the login
 * link. Every getter that reads the user's email expects a registered user.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.util.WebUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RegisterInternalUser extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(RegisterInternalUser.class);

    public abstract User getUser();
    
    public abstract NotificationManager getNotificationManager();    
    
    public static final String PAGE_NAME = "RegisterInternalUser";
    
    /**
     * Returning null leaves the page without required access rights, so visitors who are not
     * logged in can reach it.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        // allow access to anonymous users
        return null;
    }
    
    @Override
    public void pageBeginRender(final PageEvent event) {
    
        boolean internalUsersEnabled = getConfigManager().getBoolean("internal-users.enable");
        boolean selfRegEnabled = getConfigManager().getBoolean("internal-users.self-registration.enable");
        
        // Either setting being off is enough to block the page. Even then the HTTPS check below
        // still runs after the logout call.
        if (!internalUsersEnabled || !selfRegEnabled) {
            
            // The user name is looked up only when debug logging is on; an anonymous visitor is
            // logged as "<guest>".
            if (logger.isDebugEnabled()) {
                String userName = getPaperCutVisit().getUserName();
                if (StringUtils.isBlank(userName)) {
                    userName = "<guest>";
                }
                logger.debug("{} tried to access internal user self-registration page, but the feature is disabled.", userName);
            }
            
            final LogoutRedirector logout = (LogoutRedirector) getRequestCycle().getPage("LogoutRedirector");
            logout.doLogout(LoginType.User);
        }
        
        // redirect to https if required
        redirectToHttpsIfRequired(event);
    }    
    
    private void redirectToHttpsIfRequired(final PageEvent pageEvent) {
        
        final RequestContext rc = pageEvent.getRequestCycle().getRequestContext();
        final String scheme = rc.getScheme();
        String tapestryService = null;
        if (rc.getParameters("service") != null && rc.getParameters("service").length > 0) {
            tapestryService = rc.getParameters("service")[0];
        }                
        
        // Redirects only when all four conditions hold: the request is not a form rewind, the
        // client is not on a loopback address, it arrived over plain http, and
        // client.config.use-ssl is true, which defaults to false.
        if (!pageEvent.getRequestCycle().isRewinding() &&
            !NetworkUtils.isLoopbackAddress(rc.getRequest().getRemoteAddr()) &&
            StringUtils.equals("http", scheme) &&
            getConfigManager().getBoolean("client.config.use-ssl", false)) {

            
            final String redirectUrl = WebUtils.buildSslRedirectUrl(rc.getRequest());                        
            WebUtils.redirectToURL(getRequestCycle(), redirectUrl); 
        }           
    }

    public static void activate(final IRequestCycle cycle) {
        cycle.activate(PAGE_NAME);
    }
    
    public String getRegistrationInstructions() {
        
        String instructions = getConfigManager().getLongString("internal-users.self-registration.instructions", "");
        
        // Trims first, then turns each newline into a <br /> tag, then sanitizes the HTML. For
        // example, "Step 1\nStep 2" becomes "Step 1<br />Step 2". Text without newlines is only
        // trimmed and sanitized.
        if (instructions.contains("\n")) {           
            return WebUtils.sanitizeHtmlContent(StringUtils.trimToEmpty(instructions).replaceAll("\\n", "<br />"));         
        } else {           
            return WebUtils.sanitizeHtmlContent(StringUtils.trimToEmpty(instructions));
        }
    }


    public String getConfirmationMessage() {

        // Returns null before registration so the template is never filled without a user.
        if (getUser() == null) {
            return null; 
        }
         
        final User newUser = getUser();        
        
        String template = getConfigManager().getLongString("internal-users.confirmation-email.template", "");
        
        // The real password is never put into the message; the template gets a bracketed localized
        // placeholder instead.
        String password = "[" + getMessage("hidden") + "]";

        final Map<String, Object> notificationData = new HashMap<String, Object>();
        notificationData.put("password", password);
        
        // When PINs are auto-assigned, id_pin gets the placeholder plus a note that the PIN is in
        // the email; otherwise it gets the bare placeholder.
        if (!getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin")) {
            notificationData.put("id_pin", password);
        } else {
            String pin = password + " " + getMessage("find-pin-in-email");
            notificationData.put("id_pin", pin);
        }

        return NotificationUtils.formatMessage(getConfigManager(), getCreditUtilities(), template, newUser, notificationData );
    }
    
    public boolean isRegistered() {
        
        return getUser() != null;      
    }
        
    public String getLoginURL() {
        
        // Without a registered user the link is just "/user". Otherwise the user name is UTF-8
        // form-encoded, so "jo smith" gives "/user?username=jo+smith".
        StringBuilder url = new StringBuilder("/user");
        String usernameEncoded = null;
        
        if (getUser() != null) {            
            url.append("?username=");
            usernameEncoded = URLEncoder.encode(getUser().getUserName(), StandardCharsets.UTF_8);
            url.append(usernameEncoded);
        }
        
        return url.toString();
    }
    
    public String getEmailSentMsg() {

        String email = getUser().getEmail();

        // A blank email gives an empty string, so no "email sent" text appears.
        if (StringUtils.isBlank(email)) {
            return "";
        }

        return format("email-sent-msg", getUser().getEmail());
    }
    
    public boolean isEmailConfirmationAvailable() {
    
        // Both the confirmation-email setting and a non-blank email address are required.
        return (getConfigManager().getBoolean("internal-users.confirmation-email.enable")
        && StringUtils.isNotBlank(getUser().getEmail()));
    }
}
