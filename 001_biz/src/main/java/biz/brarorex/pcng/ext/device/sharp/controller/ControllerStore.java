/*
 * Holds exactly one instance of each page controller in the Sharp device flow and hands them out,
 * so controllers look each other up here when picking the next page instead of creating new ones.
 * A single lazily created store serves every caller in the process. Every controller field is
 * built when that store is constructed, and the constructor also records them in one list. That
 * list drives setServletContext, which passes one context to each listed controller. Because each
 * getter returns the same object on every call, any data a controller keeps in its own fields is
 * seen by every request that reaches it.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This class just stores instances of the various Controllers used by the Servlet.
 */
public final class ControllerStore
{
    /**
     * Created on the first call to getInstance and never replaced afterwards; access is guarded by
     * that method's lock.
     */
    private static ControllerStore _instance;

    /**
     * Filled once in the constructor with 25 controllers, in the order they are added, starting
     * with the message controller. setServletContext and listAll both work from this list.
     */
    private final List<BaseController> _allControllers;
    /**
     * Each controller is created by a field initializer, which runs before the constructor body,
     * so the list built there never receives a null entry.
     */
    private final IndexController _indexController = new IndexController();
    private final MessageController _messageController = new MessageController();
    private final StartController _startController = new StartController();
    private final LoginChoiceController _loginChoiceController = new LoginChoiceController();
    private final LoginUserPassController _loginUserPassController = new LoginUserPassController();
    private final LoginIdPinController _loginIdPinController = new LoginIdPinController();
    private final LoginSwipeCardController _loginSwipeCardController = new LoginSwipeCardController();
    private final LoginSwipeCardPinController _loginSwipeCardPinController = new LoginSwipeCardPinController();
    private final CopyOrPrintController _copyOrPrintController = new CopyOrPrintController();
    private final AccountSelectionController _accountSelectionController = new AccountSelectionController();
    private final AccountSelectionPinOnlyController _accountSelectionPinOnlyController = new AccountSelectionPinOnlyController();
    private final AccountSelectionEnterPinController _accountSelectionEnterPinController = new AccountSelectionEnterPinController();
    private final AccountSelectionEnterSubPinController _accountSelectionEnterSubPinController = new AccountSelectionEnterSubPinController();
    /**
     * The only non-final controller field, so setAccountSelectionShortListController can swap it;
     * the getter returns whichever instance was set last.
     */
    private AccountSelectionShortListController _accountSelectionShortListController = new AccountSelectionShortListController();
    private final AccountSelectionLongListController _accountSelectionLongListController = new AccountSelectionLongListController();
    private final AccountSelectionEnterSearchController _accountSelectionEnterSearchController = new AccountSelectionEnterSearchController();
    private final ListAccountsController _listAccountsController = new ListAccountsController();
    private final EnableDeviceController _enableDeviceController = new EnableDeviceController();
    private final PrintJobListController _printJobListController = new PrintJobListController();
    private final PrintJobActionController _printJobActionController = new PrintJobActionController();
    private final CardAssociationYesOrNoController _cardAssociationYesOrNoController = new CardAssociationYesOrNoController();
    private final CardAssociationUsernameController _cardAssociationUsernameController = new CardAssociationUsernameController();
    private final CardAssociationPasswordController _cardAssociationPasswordController = new CardAssociationPasswordController();
    private final PinAssociationController _pinAssociationController = new PinAssociationController();
    private final PinAssociationConfirmController _pinAssociationConfirmController = new PinAssociationConfirmController();

    /**
     * Synchronized so that two threads calling this at the same moment cannot each build a store.
     * The first call creates it, and every later call returns that same object.
     */
    public static synchronized ControllerStore getInstance()
    {
        if (_instance == null)
        {
            _instance = new ControllerStore();
        }
        return _instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a store.
     */
    private ControllerStore()
    {
        this._allControllers = new ArrayList<>();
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

    public void setServletContext(final ServletContext servletContext)
    {
        // Iterates the list filled in the constructor rather than the fields, so the same context
        // reaches every one of the 25 instances recorded there.
        for (final BaseController controller : listAll())
        {
            controller.setServletContext(servletContext);
        }
    }

    /**
     * Returns the store's own list object, not a copy, in constructor order; changes made through
     * it alter what setServletContext iterates.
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
     * Only the field changes. The list filled in the constructor keeps the original instance, so
     * listAll and setServletContext still refer to that one.
     */
    public void setAccountSelectionShortListController(final AccountSelectionShortListController accountSelectionShortListController)
    {
        this._accountSelectionShortListController = accountSelectionShortListController;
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
     * Unlike most getters, this one is typed as BaseController, so callers that need
     * PinAssociationController members must cast.
     */
    public BaseController getPinAssociationController()
    {
        return _pinAssociationController;
    }

    /**
     * Also typed as BaseController rather than the concrete confirm controller.
     */
    public BaseController getPinAssociationConfirmController()
    {
        return _pinAssociationConfirmController;
    }
}
