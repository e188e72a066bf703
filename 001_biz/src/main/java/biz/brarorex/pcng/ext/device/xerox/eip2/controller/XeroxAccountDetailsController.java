/*
 * Supplies the Xerox account details page on top of AccountDetailsController, replacing only the
 * choice of page template. Both template names are fixed here and passed to the Xerox device
 * style, which returns the one to render for the given device.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.resource.XeroxDeviceStyle;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.AccountDetailsController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@XeroxController
public class XeroxAccountDetailsController extends AccountDetailsController {

    /**
     * The style returns this only in place of the second-generation template below.
     */
    protected static final String FIRST_GENERATION_BROWSER_TEMPLATE = "xerox/firstgeneration/account-details";
    protected static final String SECOND_GENERATION_BROWSER_TEMPLATE = "xerox/account-details";

    private final XeroxDeviceStyle style;
    private final XeroxConvAuthManager manager;

    @Autowired
    public XeroxAccountDetailsController(ExtDeviceAPI extDeviceAPI,
                                         @Xerox DeviceResources resources,
                                         XeroxDeviceStyle style,
                                         MessageSource messageSource,
                                         UserSession userSession,
                                         EventBus eventBus,
                                         ResourceConfig resourceConfig,
                                         XeroxConvAuthManager manager) {

        // The style is handed to the parent as well, so parent rendering and the template choice
        // here use the same device style.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

        this.style = style;
        this.manager = manager;
    }

    /**
     * Unlike the confirmation controller, the parent's template is never consulted; the
     * second-generation name is always the first choice given to the style.
     */
    protected String getPageTemplate(final long deviceId) {
        return style.getBrowserTemplatePage(
                deviceId,
                SECOND_GENERATION_BROWSER_TEMPLATE,
                FIRST_GENERATION_BROWSER_TEMPLATE);
    }
}
