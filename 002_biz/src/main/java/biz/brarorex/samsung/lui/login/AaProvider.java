package biz.brarorex.samsung.lui.login;

import net.xoaframework.aa.AaManager;
import net.xoaframework.ui.local.definition.templatemanager.PortalRegister;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * The app's authentication provider, registered as an OSGi service so the device's authentication
 * manager can select it by name. Sign-in itself runs through the app's login screens (the
 * controllers in this package).
 */
public class AaProvider implements net.xoaframework.aa.AaProvider {
	private static final Logger logger = Logger.getLogger(AaProvider.class);

	/**
	 * Same name as the app's login UI.
	 */
	public static final String NAME = "PaperCut";

	private final BundleContext _bundleContext;
	private final AaManager _aaManager;
	private final PortalRegister _portalRegister;

	public AaProvider(BundleContext bundleContext, AaManager aaManager, PortalRegister portalRegister) {
		_bundleContext = bundleContext;
		_aaManager = aaManager;
		_portalRegister = portalRegister;
		logger.debug("Created AA provider '" + NAME + "'");
	}

	public String getName() {
		return NAME;
	}

	@Override
	public String toString() {
		return "AaProvider[" + NAME + "]";
	}
}
