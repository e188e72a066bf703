/*
 * Holds exactly one instance of each Sharp UI screen controller in a process-wide singleton that
 * is created on first use, so every device and every request shares the same controller objects.
 * The registration list built in the constructor is what the front servlet scans to map a target
 * page name to a controller, and it is also what receives the servlet context at startup. The
 * typed getters return the same instances, and controllers use them to name the next screen in a
 * chain. setServletContext has to run before any listed controller handles a request.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.List;

public class ControllerStore {
	
	/**
	 * Created by the first getInstance call and never replaced or cleared afterwards.
	 */
	private static ControllerStore _instance;
	
	/**
	 * The order matters. The front servlet walks this list and uses the first controller whose
	 * page name equals the target. A controller that is created below but left out of this list
	 * can still be reached through its getter, but never by URL, and it never receives the servlet
	 * context.
	 */
	private final List<BaseController> _allControllers;
	
	/**
	 * Field initializers run before the constructor body, so every controller already exists when
	 * the constructor adds it to the list.
	 */
	private final HeaderController _headerController = new HeaderController();
	private final IndexController _indexController = new IndexController();
	private final MessageController _messageController = new MessageController();
	private final StartController _startController = new StartController();
	private final LoginUserPassController _loginUserPassController = new LoginUserPassController();
	private final LoginIdPinController _loginIdPinController = new LoginIdPinController();
	private final LoginSwipeCardController _loginSwipeCardController = new LoginSwipeCardController();
	private final LoginSwipeCardPinController _loginSwipeCardPinController = new LoginSwipeCardPinController();
	private final HomeController _homeController = new HomeController();
	private final CopyOrPrintController _copyOrPrintController = new CopyOrPrintController();
	private final AccountSelectionController _accountSelectionController = new AccountSelectionController();
	private final AccountDetailsController _accountDetailsController = new AccountDetailsController();
	private final EnableDeviceController _enableDeviceController = new EnableDeviceController();
	private final PrintJobListController _printJobListController = new PrintJobListController();
	private final CardAssociationController _cardAssociationController = new CardAssociationController();
	private final PinAssociationController _pinAssociationController = new PinAssociationController();
	private final LoginMessageController _loginMessageController = new LoginMessageController();
	private final AutoReleaseController _autoReleaseController = new AutoReleaseController();
	private final CacheCredentialsController _cacheCredentialsController = new CacheCredentialsController();
	private final ScanActionsController _scanActionsController = new ScanActionsController();
	private final ScanDetailsController _scanDetailsController = new ScanDetailsController();
	private final ScanSettingsController _scanSettingsController = new ScanSettingsController();
	private final ScanProgressController _scanProgressController = new ScanProgressController();
	private final ScanPromptController _scanPromptController = new ScanPromptController();
	private final ScanSendController _scanSendController = new ScanSendController();
	private final ScanCompleteController _scanCompleteController = new ScanCompleteController();
	private final UnsupportedBrowserMessageController _unsupportedBrowserMessageController = new UnsupportedBrowserMessageController();
	
	/**
	 * Singleton!
	 * @return The instance of the controller store.
	 */
	public static synchronized ControllerStore getInstance() {
		// The method is synchronized, so two threads calling this at the same moment cannot each
		// build a separate store with its own set of controllers.
		if (_instance == null) {
			_instance = new ControllerStore();
		}
		return _instance;
	}
	
	private ControllerStore() {
		// The header and message controllers are added ahead of the index controller, so the list
		// order differs from the field declaration order. Only the list order affects lookup.
		_allControllers = new ArrayList<BaseController>();
		_allControllers.add(_headerController);
		_allControllers.add(_messageController);
		_allControllers.add(_indexController);
		_allControllers.add(_startController);
		_allControllers.add(_loginUserPassController);
		_allControllers.add(_loginIdPinController);
		_allControllers.add(_loginSwipeCardController);
		_allControllers.add(_loginSwipeCardPinController);
		_allControllers.add(_homeController);
		_allControllers.add(_copyOrPrintController);
		_allControllers.add(_accountSelectionController);
		_allControllers.add(_accountDetailsController);
		_allControllers.add(_enableDeviceController);
		_allControllers.add(_printJobListController);
		_allControllers.add(_cardAssociationController);
		_allControllers.add(_pinAssociationController);
		_allControllers.add(_loginMessageController);
		_allControllers.add(_autoReleaseController);
		_allControllers.add(_cacheCredentialsController);
		_allControllers.add(_scanActionsController);
		_allControllers.add(_scanDetailsController);
		_allControllers.add(_scanSettingsController);
		_allControllers.add(_scanProgressController);
		_allControllers.add(_scanPromptController);
		_allControllers.add(_scanSendController);
		_allControllers.add(_scanCompleteController);
		_allControllers.add(_unsupportedBrowserMessageController);
	}

	/**
	 * The front servlet calls this from init. It reaches only the controllers in the list, so any
	 * controller added as a field must also be added to the list.
	 */
	public void setServletContext(ServletContext servletContext) {
		for (BaseController controller : listAll()) {
			controller.setServletContext(servletContext);
		}
	}
	
	/**
	 * @return A list of all the controllers.
	 */
	public List<BaseController> listAll() {
		// Returns the live internal list rather than a copy, so a caller that modifies it changes
		// the set of controllers the dispatcher sees.
		return _allControllers;
	}

	/**
	 * Each getter returns the same shared instance on every call. Controllers return these objects
	 * from setup or processRequest to name the next screen.
	 */
	public IndexController getIndexController() {
		return _indexController;
	}

	public MessageController getMessageController() {
		return _messageController;
	}

	public UnsupportedBrowserMessageController getUnsupportedBrowserMessageController() {
	    return _unsupportedBrowserMessageController;
	}

	public StartController getStartController() {
		return _startController;
	}

	public LoginUserPassController getLoginUserPassController() {
		return _loginUserPassController;
	}

	public LoginIdPinController getLoginIdPinController() {
	    return _loginIdPinController;
	}

	public LoginSwipeCardController getLoginSwipeCardController() {
		return _loginSwipeCardController;
	}
	
	public LoginSwipeCardPinController getLoginSwipeCardPinController() {
		return _loginSwipeCardPinController;
	}

	public HomeController getHomeController() {
		return _homeController;
	}

	public CopyOrPrintController getCopyOrPrintController() {
		return _copyOrPrintController;
	}

	public AccountSelectionController getAccountSelectionController() {
		return _accountSelectionController;
	}

	public AccountDetailsController getAccountDetailsController() {
		return _accountDetailsController;
	}

	public EnableDeviceController getEnableDeviceController() {
		return _enableDeviceController;
	}

	public PrintJobListController getPrintJobListController() {
		return _printJobListController;
	}

	public CardAssociationController getCardAssociationController() {
		return _cardAssociationController;
	}

	public PinAssociationController getPinAssociationController() {
		return _pinAssociationController;
	}

	public LoginMessageController getLoginMessageController() {
		return _loginMessageController;
	}

	public AutoReleaseController getAutoReleaseController() {
		return _autoReleaseController;
	}

	public CacheCredentialsController getCacheCredentialsController() {
		return _cacheCredentialsController;
	}
	
	public ScanActionsController getScanActionsController() {
		return _scanActionsController;
	}
	
	public ScanDetailsController getScanDetailsController() {
		return _scanDetailsController;
	}

	public ScanSettingsController getScanSettingsController() {
		return _scanSettingsController;
	}

	public ScanProgressController getScanProgressController() {
		return _scanProgressController;
	}

	public ScanPromptController getScanPromptController() {
		return _scanPromptController;
	}

	public ScanSendController getScanSendController() {
		return _scanSendController;
	}

	public ScanCompleteController getScanCompleteController() {
		return _scanCompleteController;
	}

}
