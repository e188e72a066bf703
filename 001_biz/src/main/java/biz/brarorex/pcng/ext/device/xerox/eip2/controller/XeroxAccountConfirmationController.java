/*
 * Serves the account confirmation page for Xerox devices on top of the shared
 * AccountConfirmationController, and overrides only two decisions: which template to render and
 * whether the page is needed. The template choice is handed to the Xerox device style, which
 * receives the parent's template name and a first-generation alternative and returns the one to
 * use. Whether the page is needed comes from the auth manager's unlock state for the session's
 * device combined with the parent's account-selection check.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceStyle;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.AccountConfirmationController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@XeroxController
public class XeroxAccountConfirmationController extends AccountConfirmationController {

    /**
     * Alternative template name handed to the device style; the style returns either this or the
     * parent's template.
     */
    protected static final String FIRST_GENERATION_BROWSER_TEMPLATE = "xerox/firstgeneration/account-confirmation";

    private final XeroxConvAuthManager manager;
    private final XeroxDeviceStyle style;

    @Autowired
    public XeroxAccountConfirmationController(ExtDeviceAPI extDeviceAPI,
                                              @Xerox DeviceResources resources,
                                              XeroxDeviceStyle style,
                                              MessageSource messageSource,
                                              UserSession userSession,
                                              EventBus eventBus,
                                              ResourceConfig resourceConfig,
                                              XeroxConvAuthManager manager,
                                              TransactionHelper transactionHelper) {

        // The parent gets the same style and resources objects, so its own rendering and this
        // class's overrides share one device style.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, transactionHelper);

        this.style = style;
        this.manager = manager;
    }

    @Override
    protected String getPageTemplate(final long deviceId) {
        // Calling the parent's getPageTemplate keeps its template as the first choice, so a change
        // to the parent's template reaches this page too.
        return style.getBrowserTemplatePage(
                deviceId, super.getPageTemplate(deviceId),
                FIRST_GENERATION_BROWSER_TEMPLATE);
    }

    /**
     * The device id comes from the user session, so the answer depends on that session already
     * holding the device id set at login.
     */
    protected boolean requireAccountConfirmationPage() {
        /*
        If the device is unlocked and no account selection is required then show the confirmation page
         */
        return manager.isDeviceUnlocked(userSession.getDeviceId()) && !isAccountSelectionRequired();
    }
}
