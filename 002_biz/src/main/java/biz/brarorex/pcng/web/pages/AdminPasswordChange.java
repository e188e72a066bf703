/*
 * Lets the built-in administrator set a new password, but only after logging in again. Rendering
 * the page logs the visit out unless a session timestamp shows a reauthentication less than a
 * minute old, and each render consumes that timestamp. changePassword validates the input and
 * refreshes the timestamp on each rejection, so the error page renders without another logout. On
 * success it encodes and saves the password, then moves to OptionsAdvanced.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class AdminPasswordChange extends BasePaperCutPage implements PageRenderListener {

    private final String ATTRIBUTE_REAUTH = "AdminPasswordChange";

    public abstract String getPassword();

    public abstract String getPasswordVerify();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract InternalPasswordEncoder getPasswordEncoder();

    @Override
    public void pageValidate(PageEvent event) {
        Visit visit = getPaperCutVisit();
        // Once a start page is known, a visit that is not an admin login, or whose user name
        // differs from the configured admin name ignoring case, loses its timestamp. It is then
        // sent to its start page without running the parent validation.
        if (visit.getStartPageName() != null
                && (visit.getLoginType() != LoginType.Admin
                || !StringUtils.equalsIgnoreCase(visit.getUserName(), ServerConfig.getInstance().getAdminUserName()))) {
            event.getRequestCycle().getRequestContext().getSession().removeAttribute(ATTRIBUTE_REAUTH);
            redirectToPage(visit.getStartPageName());
            return;
        }
        super.pageValidate(event);
    }

    @Override
    public void pageBeginRender(PageEvent event) {

        HttpSession session = event.getRequestCycle().getRequestContext().getSession();

        boolean authenticate = true;
        // The timestamp is removed whether or not it is still fresh, so each one allows a single
        // render. For example, one set 30 seconds ago allows this render, while one set 90 seconds
        // ago does not.
        Long attributeReauth = (Long) session.getAttribute(ATTRIBUTE_REAUTH);
        if (attributeReauth != null) {
            // A reauthentication within the last minute is still accepted
            if (attributeReauth + 60000L > System.currentTimeMillis()) {
                authenticate = false;
            }
            session.removeAttribute(ATTRIBUTE_REAUTH);
        }

        // During rewind the stored timestamp is still consumed, but no logout happens.
        if (event.getRequestCycle().isRewinding()) {
            return;
        }
        if (authenticate) {
            // The timestamp is stored before logging out so that, after the user logs back in
            // within a minute, the next render is accepted.
            applyReauthAttribute(session);
            session.setAttribute("reauthenticationRequired", "true");

            getPaperCutVisit().logout();
            pageValidate(event);
        }
    }

    public void changePassword(IRequestCycle cycle) {
        HttpSession session = cycle.getRequestContext().getSession();
        String password = StringUtils.trimToNull(getPassword());
        String passwordVerify = StringUtils.trimToNull(getPasswordVerify());
        if (password == null) {
            addErrorMessage(getMessages().getMessage("error-must-enter-password"));
            applyReauthAttribute(session);
            return;
        }
        if (!StringUtils.equals(password, passwordVerify)) {
            addErrorMessage(getMessages().getMessage("error-password-not-verified"));
            applyReauthAttribute(session);
            return;
        }
        // The minimum length of eight characters is checked after trimming.
        if (password.length() < 8) {
            addErrorMessage(getMessages().format("error-password-too-short", 8));
            applyReauthAttribute(session);
            return;
        }
        // Demo mode stops before ServerConfig is touched, still refreshing the timestamp so the
        // warning can render.
        if (isDemoMode()) {
            addWarningMessage("These settings will not be modified in demo mode");
            applyReauthAttribute(session);
            return;
        }

        ServerConfig serverConfig = ServerConfig.getInstance();

        // The encoding takes the admin user name as well as the password.
        String encodedPassword = getPasswordEncoder().encodeAdmin(serverConfig.getAdminUserName(), password);
        serverConfig.saveAdminUserAndPassword(serverConfig.getAdminUserName(), encodedPassword);

        addStatusMessage(getMessages().getMessage("password-changed"));
        getApplicationLogManager().logInfo(getClass(),
                "OptionsAdvanced.admin-password-changed",
                new String[]{getPaperCutVisit().getUserName()});

        cycle.activate(getPage("OptionsAdvanced"));
    }

    private void applyReauthAttribute(HttpSession session) {
        session.setAttribute(ATTRIBUTE_REAUTH, System.currentTimeMillis());
    }

}
