/*
 * Specialises the shared account confirmation screen for this device family. Spring injects the
 * @Toshiba-qualified resources and style, and all behaviour except the confirm message comes from
 * AccountConfirmationController. When the page the user returns to after confirming starts with
 * the custom-app unlock prefix, the button text switches to a continue message; otherwise the
 * parent's message is used.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.AccountConfirmationController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Account confirmation controller for the Toshiba device
 */
@ToshibaController
public class ToshibaAccountConfirmationController extends AccountConfirmationController {

    private final ToshibaDeviceManager manager;

    /**
     * Matched with startsWith, so "unlock?appUrl=..." matches while "home" does not.
     */
    private static final String RETURN_TO_CUSTOM_APP_URI_PREFIX = "unlock?appUrl";
    /**
     * Message key resolved through getMessage for the caller's locale and shown in place of the
     * parent's text.
     */
    private static final String ACCOUNT_CONFIRMATION_CONTINUE = "device.web.account-confirmation.continue";

    @SuppressWarnings("JavaDoc")
    @Autowired
    public ToshibaAccountConfirmationController(
        final ToshibaDeviceManager manager,
        final ExtDeviceAPI extDeviceAPI,
        @Toshiba final DeviceResources resources,
        @Toshiba final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final TransactionHelper transactionHelper) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, transactionHelper);
        this.manager = manager;
    }

    @Override
    protected String getAccountConfirmMessage(Locale locale, final String returnToPage) {

        // returnToPage must be non-null, because startsWith is called on it before the parent is
        // consulted.
        boolean returnToCustomAppUrl = returnToPage.startsWith(RETURN_TO_CUSTOM_APP_URI_PREFIX);

        return returnToCustomAppUrl ? getMessage(ACCOUNT_CONFIRMATION_CONTINUE, locale) : super
            .getAccountConfirmMessage(locale, returnToPage);
    }
}
