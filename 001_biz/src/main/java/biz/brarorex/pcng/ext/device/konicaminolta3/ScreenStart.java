/*
 * Builds the start screen for device authentication by appending entry controls, a matching screen
 * layout and one card-reader control state to the TypeAuthentication passed in. The flags decide
 * which fields exist: username plus password, an ID number, or both. The control list and the
 * screen-parts list are filled from the same conditions in the same order, so each control ID
 * appears once in each. Nothing is cleared first. Each run appends to the lists already held by
 * authDetail, and each array size is recomputed from the final list length.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.Messages;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.MsgTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControl;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationDevice;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlState;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;
import com.konicaminolta.service.extopenapi.TypeDisusedControlList;
import com.konicaminolta.service.extopenapi.TypeMustControlList;
import com.konicaminolta.service.extopenapi.TypeState;

import java.util.List;
import java.util.Locale;

public class ScreenStart {
  
  /**
   * Localized strings are looked up under the KMDispatcher class rather than this class, so the
   * message keys used below must be available for that class.
   */
  private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;
  
  /**
   * Each ID here is set on a CmTypeControl and again on a ScreenPartsControl or MsgTypeControl
   * entry. Renaming it in one place alone leaves the lists out of step.
   */
  static final String SCREEN_ID  = "StartScreen";
  static final String ID_NUMBER_CONTROL_ID = "ID";
  static final String USERNAME_CONTROL_ID = "Username";
  static final String USER_LIST_CONTROL_ID = "UserList";
  static final String PASSWORD_CONTROL_ID = "Password";
  static final String CANCEL_BUTTON_ID = "CancelButton";
  
  /**
   * The lists are dereferenced from authDetail without null checks, so the control list,
   * screen-parts list and control-state list must already be present. Calling this twice on the
   * same object adds every control, part and state a second time.
   */
  public static void setup(
    TypeAuthentication authDetail, Locale locale,
    boolean showUsernameAndPassword, boolean showUserList,
    String usernameButtonLabel, String passwordButtonLabel, String idNumberButtonLabel,
    boolean showID, boolean maskID, boolean advancedFeatures) {
    
    // Controls
    List<CmTypeControl> controls = authDetail.getControlList().getControl();
    // These are reused for every field built below; each field gets a fresh instance before it is
    // filled and added.
    CmTypeControl ctl;
    TypeControlStringControl stringControl;
    
    if (showUsernameAndPassword) {
      // Create the Username field
      ctl = new CmTypeControl();
      ctl.setCustomName(usernameButtonLabel);
      ctl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "username-instructions"));
      ctl.setID(USERNAME_CONTROL_ID);
      ctl.setMeaningType((short) 1);
      ctl.setUsageType((short) 2);
      ctl.setEditType((short) 1);

      // Only consulted inside the username branch, so showUserList has no effect when
      // showUsernameAndPassword is false.
      if (showUserList) {
        // String field with a button to pick from the user list
        ctl.setType((short) 9);
        TypeControlStringSelectionControl stringSelection = new TypeControlStringSelectionControl();
        stringSelection.setValue("");
        stringSelection.setListType((short) 1);
        TypeControlListButton listButton = new TypeControlListButton();
        // The list button carries its own ID, separate from the username field's ID, and it is not
        // added to the screen-parts list.
        listButton.setID(USER_LIST_CONTROL_ID);
        listButton.setName(Messages.getString(MESSAGES_CLASS, locale, "user-list"));
        stringSelection.setListButton(listButton);
        stringSelection.setKeyBoardType((short) 1);
        stringSelection.setMin((short) 0);
        stringSelection.setMax((short) 64);
        ctl.setStringSelectionControl(stringSelection);
      } else {
        ctl.setType((short) 1);
        stringControl = new TypeControlStringControl();
        stringControl.setValue("");
        stringControl.setDisplayType((short) 1);
        stringControl.setKeyBoardType((short) 1);
        stringControl.setMin((short) 0);
        stringControl.setMax((short) 64);
        ctl.setStringControl(stringControl);
      }
      
      // Username is added before password, and the screen-parts block adds them in the same order.
      controls.add(ctl);

      // Create the Password field
      ctl = new CmTypeControl();
      ctl.setCustomName(passwordButtonLabel);
      ctl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "password-instructions"));
      ctl.setID(PASSWORD_CONTROL_ID);
      ctl.setMeaningType((short) 3);
      ctl.setUsageType((short) 2);
      ctl.setEditType((short) 1);
      ctl.setType((short) 1);

      stringControl = new TypeControlStringControl();
      stringControl.setValue("");
      // Masked display; full keyboard only with advanced features, numeric otherwise
      stringControl.setDisplayType((short) 2);
      // For example, advancedFeatures false gives keyboard type 2 and advancedFeatures true gives
      // 1. The length range stays 0 to 64 either way.
      stringControl.setKeyBoardType(advancedFeatures ? (short) 1 : (short) 2);
      stringControl.setMin((short) 0);
      stringControl.setMax((short) 64);
      ctl.setStringControl(stringControl);

      controls.add(ctl);
    }

    if (showID) { 
      ctl = new CmTypeControl();
      ctl.setCustomName(idNumberButtonLabel); 
      ctl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "id-instructions"));
      ctl.setID(ID_NUMBER_CONTROL_ID);
      ctl.setMeaningType((short) 1);
      ctl.setUsageType((short) 2);
      ctl.setEditType((short) 1);
      ctl.setType((short) 1);
   
      stringControl = new TypeControlStringControl();
      stringControl.setValue("");
      stringControl.setDisplayType(maskID ? (short) 2 : (short) 1);
      // Traced: maskID false gives 1 whatever advancedFeatures is; maskID true with
      // advancedFeatures true gives 1; maskID true with advancedFeatures false gives 2, the same
      // choice as the password field.
      stringControl.setKeyBoardType(maskID ? advancedFeatures ? (short) 1 : (short) 2 : (short) 1);
      stringControl.setMin((short) 0);
      stringControl.setMax((short) 64);
      ctl.setStringControl(stringControl);

      controls.add(ctl);  
    }
    
// IMPORTANT: These ScreenParts must match the controls

ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();

// These conditions must mirror the ones that created the controls above; a part whose ID has no
// matching control, or the reverse, breaks the pairing.
if (showUsernameAndPassword) {
  {
    ScreenPartsControl screenPartsControl = new ScreenPartsControl();
    screenPartsControl.setID(USERNAME_CONTROL_ID);
    screenPartsControlList.getControl().add(screenPartsControl);
  }

  {
    ScreenPartsControl screenPartsControl = new ScreenPartsControl();
    screenPartsControl.setID(PASSWORD_CONTROL_ID);
    screenPartsControlList.getControl().add(screenPartsControl);
  }
}

if (showID) {
  {
    ScreenPartsControl screenPartsControl = new ScreenPartsControl();
    screenPartsControl.setID(ID_NUMBER_CONTROL_ID);
    screenPartsControlList.getControl().add(screenPartsControl);
  }
}

// Set after all parts are added. With both flags true the size is 3, with only showID it is 1, and
// with neither it is 0, leaving an empty layout.
screenPartsControlList.setArraySize((short) screenPartsControlList.getControl().size());

CancelButton cancelButton = new CancelButton();
cancelButton.setEntry((short) 2);
cancelButton.setID(CANCEL_BUTTON_ID);

ScreenParts screenParts = new ScreenParts();
screenParts.setCancelButton(cancelButton);
screenParts.setControlList(screenPartsControlList);
screenParts.setID(SCREEN_ID);

// Add this ScreenParts to the overall authentication detail
List<ScreenParts> screenPartsList = authDetail.getScreenPartsList().getScreenParts();
// Appended to whatever parts authDetail already holds, not replacing them.
screenPartsList.add(screenParts);

final TypeControlStateList stateList = authDetail.getControlStateList();
TypeControlState state = new TypeControlState();

// Card reader device reported for the card authentication state
final TypeAuthenticationDevice sendCardType = new TypeAuthenticationDevice();
// Fixed device descriptor values are attached to the single state built here, whatever the flags
// are.
sendCardType.setProduct("HR330CS");
sendCardType.setManufacturer("SAXA,Inc.");
sendCardType.setSerialNum("0000000000000000");
sendCardType.setFwVersion("00000000");

state.setAuthenticationDevice(sendCardType);

TypeState ts = new TypeState();

// The ID number field is disabled while using the card reader
TypeDisusedControlList disusedControls = new TypeDisusedControlList();
// With showID false the disused list stays empty and its size is set to 0 below.
if (showID) {
  MsgTypeControl disusedControl = new MsgTypeControl();
  disusedControl.setID(ID_NUMBER_CONTROL_ID);
  disusedControls.getControl().add(disusedControl);
}

disusedControls.setArraySize((short) disusedControls.getControl().size());
ts.setDisusedControlList(disusedControls);

TypeMustControlList mustControls = new TypeMustControlList();
// No control is required in this state; the size is set to 0 explicitly to match the empty list.
mustControls.setArraySize((short) 0);
ts.setMustControlList(mustControls);

state.setState(ts);

stateList.getControlState().add(state);
// The size counts every state in the list, including any added before this call.
stateList.setArraySize((short) stateList.getControlState().size());
  }
}
