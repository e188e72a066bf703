/*
 * Builds the account-selection screen inside a TypeAuthentication. It appends an account control,
 * and optionally a PIN control, to the control list, then appends a ScreenParts entry that refers
 * to those controls by the same IDs and shows a cancel button. Labels and messages are looked up
 * for the caller's locale. The flags choose between a searchable and a selectable account list and
 * decide whether the PIN field appears. Each call only appends, and both lists on authDetail must
 * already be non-null.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.Messages;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControl;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlSearchStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;

import java.util.Locale;

public class ScreenAccountSelection {

    /**
     * Every message key here is looked up through Messages with this class and the caller's
     * locale.
     */
    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

    /**
     * Each control ID is used both where the control is defined and where ScreenParts lists it, so
     * the two always match.
     */
    static final String SCREEN_ID = "AccountSelection";
    static final String ACCOUNT_LIST_CONTROL_ID = "AccountList";
    static final String ACCOUNT_CODE_CONTROL_ID = "AccountPin";
    static final String CANCEL_BUTTON_ID = "CancelButton";

    public static void setup(TypeAuthentication authDetail, Locale locale, boolean showPinCode, boolean showAccountSearch) {

        CmTypeControl accountListControl = new CmTypeControl();
        accountListControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "account", new String[0]));
        accountListControl.setID(ACCOUNT_LIST_CONTROL_ID);
        accountListControl.setMessage("");
        accountListControl.setMeaningType(OpenAPIConstants.CONTROL_MEANING_NORMAL);
        accountListControl.setUsageType(OpenAPIConstants.CONTROL_USAGE_PANEL);
        accountListControl.setEditType(OpenAPIConstants.CONTROL_EDIT_SHOW);

        // With showAccountSearch true this yields CONTROL_TYPE_SEARCH_STRING, the account-search
        // label and a search-string sub-control; with false it yields
        // CONTROL_TYPE_STRING_SELECTION, account-list and a string-selection sub-control, keeping
        // type and sub-control in step.
        accountListControl.setType(showAccountSearch ? OpenAPIConstants.CONTROL_TYPE_SEARCH_STRING : OpenAPIConstants.CONTROL_TYPE_STRING_SELECTION);

        TypeControlListButton listButton = new TypeControlListButton();
        // The list button reuses the account list control's ID.
        listButton.setID(ACCOUNT_LIST_CONTROL_ID);
        listButton.setName(Messages.getString(MESSAGES_CLASS, locale, showAccountSearch ? "account-search" : "account-list", new String[0]));


        // Both branches set the same list type, keyboard and 0 to 64 bounds; only the sub-control
        // class and its setter differ.
        if(showAccountSearch) {
            TypeControlSearchStringControl tcssc = new TypeControlSearchStringControl();

            tcssc.setListType((short)2);
            tcssc.setListButton(listButton);

            tcssc.setKeyBoardType(OpenAPIConstants.KEYBOARD_TYPE_ASCII);
            tcssc.setMin((short)0);
            tcssc.setMax((short)64);

            accountListControl.setSearchStringControl(tcssc);
        }
        else {
            TypeControlStringSelectionControl tcssc = new TypeControlStringSelectionControl();

            tcssc.setListType((short)2);
            tcssc.setListButton(listButton);

            tcssc.setKeyBoardType(OpenAPIConstants.KEYBOARD_TYPE_ASCII);
            tcssc.setMin((short)0);
            tcssc.setMax((short)64);

            accountListControl.setStringSelectionControl(tcssc);
        }

        // The account control is added first, so with a PIN the order is account, then PIN.
        authDetail.getControlList().getControl().add(accountListControl);

        if(showPinCode) {
            // This field shows its text unmasked on an adaptive keyboard, unlike the
            // asterisk-masked field in ScreenPinEntry.
            CmTypeControl accountPinCode = new CmTypeControl();
            accountPinCode.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "account-code", new String[0]));
            accountPinCode.setID(ACCOUNT_CODE_CONTROL_ID);
            accountPinCode.setMessage(Messages.getString(MESSAGES_CLASS, locale, "account-code-instructions", new String[0]));
            accountPinCode.setMeaningType(OpenAPIConstants.CONTROL_MEANING_NORMAL);
            accountPinCode.setUsageType(OpenAPIConstants.CONTROL_USAGE_PANEL);
            accountPinCode.setEditType(OpenAPIConstants.CONTROL_EDIT_SHOW);

            accountPinCode.setType(OpenAPIConstants.CONTROL_TYPE_STRING);

            TypeControlStringControl stringControl = new TypeControlStringControl();
            stringControl.setValue("");
            stringControl.setDisplayType(OpenAPIConstants.CONTROL_DISPLAY_NORMAL);
            stringControl.setKeyBoardType(OpenAPIConstants.KEYBOARD_TYPE_ADAPTIVE);
            stringControl.setMin((short)0);
            stringControl.setMax((short)64);
            accountPinCode.setStringControl(stringControl);

            authDetail.getControlList().getControl().add(accountPinCode);
        }

        // The screen lists controls by ID only; their definitions are the ones added above.
        ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();

        ScreenPartsControl screenPartsControl = new ScreenPartsControl();
        screenPartsControl.setID(ACCOUNT_LIST_CONTROL_ID);
        screenPartsControlList.getControl().add(screenPartsControl);

        if(showPinCode) {
            ScreenPartsControl screenPartsControl2 = new ScreenPartsControl();
            screenPartsControl2.setID(ACCOUNT_CODE_CONTROL_ID);
            screenPartsControlList.getControl().add(screenPartsControl2);
        }
        // The size is read after all adds, giving 1 without the PIN field and 2 with it.
        screenPartsControlList.setArraySize((short)screenPartsControlList.getControl().size());

        CancelButton cancelButton = new CancelButton();
        cancelButton.setID(CANCEL_BUTTON_ID);
        cancelButton.setEntry(OpenAPIConstants.BUTTON_DISPLAY);

        ScreenParts screenParts = new ScreenParts();
        screenParts.setCancelButton(cancelButton);
        screenParts.setControlList(screenPartsControlList);
        screenParts.setID(SCREEN_ID);
        // The screen-level message uses the account-instructions key, separate from the
        // per-control messages.
        screenParts.setMessage(Messages.getString(MESSAGES_CLASS, locale, "account-instructions", new String[0]));
        authDetail.getScreenPartsList().getScreenParts().add(screenParts);
    }
}
