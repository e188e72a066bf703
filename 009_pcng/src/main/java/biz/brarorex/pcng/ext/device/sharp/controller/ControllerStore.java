/*
 * Holds one shared instance of every screen controller, created lazily behind a synchronized
 * accessor. Controllers move between screens by returning each other from their request methods,
 * and they obtain those targets through the getters here. So every caller, request and device sees
 * the same controller objects. The constructor also registers each controller in a list.
 * setServletContext walks that list to hand the web context to all of them, and it must run before
 * any controller needs that context.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

public final class ControllerStore
{

  /**
   * Set on the first getInstance call and never reset, so the store lives as long as the class
   * stays loaded.
   */
  private static ControllerStore _instance;

  /**
   * Holds the same objects as the fields below, in the order the constructor adds them.
   */
  private List<BaseController> _allControllers;

  /**
   * Field initializers like this run before the constructor body, so each controller already
   * exists when the constructor adds it to the list.
   */
  private IndexController _indexController = new IndexController();

  private MessageController _messageController = new MessageController();

  private StartController _startController = new StartController();

  private LoginChoiceController _loginChoiceController =
      new LoginChoiceController();

  private LoginUserPassController _loginUserPassController =
      new LoginUserPassController();

  private LoginIdPinController _loginIdPinController =
      new LoginIdPinController();

  private LoginSwipeCardController _loginSwipeCardController =
      new LoginSwipeCardController();

  private LoginSwipeCardPinController _loginSwipeCardPinController =
      new LoginSwipeCardPinController();

  private CopyOrPrintController _copyOrPrintController =
      new CopyOrPrintController();

  private AccountSelectionController _accountSelectionController =
      new AccountSelectionController();

  private AccountSelectionPinOnlyController _accountSelectionPinOnlyController =
      new AccountSelectionPinOnlyController();

  private AccountSelectionEnterPinController _accountSelectionEnterPinController =
      new AccountSelectionEnterPinController();

  private AccountSelectionEnterSubPinController _accountSelectionEnterSubPinController =
      new AccountSelectionEnterSubPinController();

  private AccountSelectionShortListController _accountSelectionShortListController =
      new AccountSelectionShortListController();

  private AccountSelectionLongListController _accountSelectionLongListController =
      new AccountSelectionLongListController();

  private AccountSelectionEnterSearchController _accountSelectionEnterSearchController =
      new AccountSelectionEnterSearchController();

  private ListAccountsController _listAccountsController =
      new ListAccountsController();

  private EnableDeviceController _enableDeviceController =
      new EnableDeviceController();

  private PrintJobListController _printJobListController =
      new PrintJobListController();

  private PrintJobActionController _printJobActionController =
      new PrintJobActionController();

  /**
   * Its request handling fetches the username and swipe-card login controllers from this store, so
   * those getters must return non-null instances.
   */
  private CardAssociationYesOrNoController _cardAssociationYesOrNoController =
      new CardAssociationYesOrNoController();

  private CardAssociationUsernameController _cardAssociationUsernameController =
      new CardAssociationUsernameController();

  private CardAssociationPasswordController _cardAssociationPasswordController =
      new CardAssociationPasswordController();

  private PinAssociationController _pinAssociationController =
      new PinAssociationController();
  
  private PinAssociationConfirmController _pinAssociationConfirmController =
      new PinAssociationConfirmController();

  /**
   * Synchronized so that two threads making the first call at once cannot each build a separate
   * store with separate controller instances.
   */
  public static synchronized ControllerStore getInstance()
  {
    if (_instance == null) {
      _instance = new ControllerStore();
    }
    return _instance;
  }

  /**
   * Private, so getInstance is the only way to obtain a store.
   */
  private ControllerStore()
  {
    // All 25 controller fields are added here; a new controller field must also be added to this
    // list, or setServletContext will not reach it.
    _allControllers = new ArrayList<BaseController>();
    _allControllers.add(_messageController);
    _allControllers.add(_indexController);
    _allControllers.add(_startController);
    _allControllers.add(_loginChoiceController);
    _allControllers.add(_loginUserPassController);
    _allControllers.add(_loginIdPinController);
    _allControllers.add(_loginSwipeCardController);
    _allControllers.add(_loginSwipeCardPinController);
    _allControllers.add(_copyOrPrintController);
    _allControllers.add(_accountSelectionController);
    _allControllers.add(_accountSelectionPinOnlyController);
    _allControllers.add(_accountSelectionEnterPinController);
    _allControllers.add(_accountSelectionEnterSubPinController);
    _allControllers.add(_accountSelectionShortListController);
    _allControllers.add(_accountSelectionLongListController);
    _allControllers.add(_accountSelectionEnterSearchController);
    _allControllers.add(_listAccountsController);
    _allControllers.add(_enableDeviceController);
    _allControllers.add(_printJobListController);
    _allControllers.add(_printJobActionController);
    _allControllers.add(_cardAssociationYesOrNoController);
    _allControllers.add(_cardAssociationUsernameController);
    _allControllers.add(_cardAssociationPasswordController);
    _allControllers.add(_pinAssociationController);
    _allControllers.add(_pinAssociationConfirmController);

  }

  /**
   * Passes one context to every listed controller; a controller needing the context only works
   * after this has run.
   */
  public void setServletContext(ServletContext servletContext)
  {
    for (BaseController controller : listAll()) {
      controller.setServletContext(servletContext);
    }
  }

  /**
   * The internal list itself is returned, not a copy, so a caller that changes it changes what
   * setServletContext iterates over.
   */
  public List<BaseController> listAll()
  {
    return _allControllers;
  }

  public IndexController getIndexController()
  {
    return _indexController;
  }

  public MessageController getMessageController()
  {
    return _messageController;
  }

  public StartController getStartController()
  {
    return _startController;
  }

  public LoginChoiceController getLoginChoiceController()
  {
    return _loginChoiceController;
  }

  public LoginUserPassController getLoginUserPassController()
  {
    return _loginUserPassController;
  }

  public LoginIdPinController getLoginIdPinController()
  {
    return _loginIdPinController;
  }

  /**
   * Used as the "no" target of the card-association yes/no screen.
   */
  public LoginSwipeCardController getLoginSwipeCardController()
  {
    return _loginSwipeCardController;
  }

  public LoginSwipeCardPinController getLoginSwipeCardPinController()
  {
    return _loginSwipeCardPinController;
  }

  public CopyOrPrintController getCopyOrPrintController()
  {
    return _copyOrPrintController;
  }

  public AccountSelectionController getAccountSelectionController()
  {
    return _accountSelectionController;
  }

  public AccountSelectionPinOnlyController getAccountSelectionPinOnlyController()
  {
    return _accountSelectionPinOnlyController;
  }

  public AccountSelectionEnterPinController getAccountSelectionEnterPinController()
  {
    return _accountSelectionEnterPinController;
  }

  public AccountSelectionEnterSubPinController getAccountSelectionEnterSubPinController()
  {
    return _accountSelectionEnterSubPinController;
  }

  public AccountSelectionShortListController getAccountSelectionShortListController()
  {
    return _accountSelectionShortListController;
  }

  /**
   * Only the field is replaced; the list built in the constructor keeps the original instance, so
   * setServletContext still passes the context to that original object.
   */
  public void setAccountSelectionShortListController(
      AccountSelectionShortListController accountSelectionShortListController)
  {
    _accountSelectionShortListController = accountSelectionShortListController;
  }

  public AccountSelectionLongListController getAccountSelectionLongListController()
  {
    return _accountSelectionLongListController;
  }

  public AccountSelectionEnterSearchController getAccountSelectionEnterSearchController()
  {
    return _accountSelectionEnterSearchController;
  }

  public ListAccountsController getListAccountsController()
  {
    return _listAccountsController;
  }

  public EnableDeviceController getEnableDeviceController()
  {
    return _enableDeviceController;
  }

  public PrintJobListController getPrintJobListController()
  {
    return _printJobListController;
  }

  public PrintJobActionController getPrintJobActionController()
  {
    return _printJobActionController;
  }
  
  public CardAssociationYesOrNoController getCardAssociationYesOrNoController()
  {
    return _cardAssociationYesOrNoController;
  }    

  public CardAssociationUsernameController getCardAssociationUsernameController()
  {
    return _cardAssociationUsernameController;
  }

  public CardAssociationPasswordController getCardAssociationPasswordController()
  {
    return _cardAssociationPasswordController;
  }
  
  /**
   * Declared as returning the base type, so a caller needing methods specific to the
   * pin-association controller must cast the result.
   */
  public BaseController getPinAssociationController()
  {
    return _pinAssociationController;
  }
  
  /**
   * Also declared with the base type; the object returned is the confirm controller created with
   * this store.
   */
  public BaseController getPinAssociationConfirmController()
  {
    return _pinAssociationConfirmController;
  }

}
