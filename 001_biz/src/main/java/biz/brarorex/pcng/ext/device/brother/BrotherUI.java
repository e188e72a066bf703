/*
 * Builds the screens shown on the device's control panel and turns the device's HTTP callbacks
 * back into event objects. Each create*Form method assembles an IOScreen, a link list or an
 * either-or control and wraps it in a UIDisplayForm. Its submit, back and link URLs all start with
 * getURLPrefix plus an action parameter. The is*Event and get*FromEvent methods later read that
 * same action parameter, or the first input key-value, to tell which screen was answered.
 * convertRequestToEvent parses a posted XML SerioEvent into the matching event subclass, while the
 * create*Command methods build lock, log and database commands addressed with the same URL prefix.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.util.Messages;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.helper.XMLSerializer;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class BrotherUI {
	private static final Logger logger =
		LoggerFactory.getLogger(BrotherUI.class);

	/**
	 * Throwing, rather than leaving the constructor empty, also stops instantiation through
	 * reflection, which can get past the private modifier.
	 */
	private BrotherUI() {
		throw new AssertionError("Instantiating utility class BrotherUI");
	}

	/**
	 * Every URL the screens emit and every command address starts with this string. For deviceId
	 * 42 it is "/device/brother?deviceid=42", and callers append "&action=..." and further
	 * parameters. Those come back as request parameters, which testAction reads through
	 * SerioEvent.getParam.
	 */
	public static String getURLPrefix(long deviceId) {
		return "/device/brother?deviceid=" + deviceId;
	}

	/**
	 * Tries a screen-type-specific text first and falls back to the generic key. For name
	 * "Password.title" it looks up "BrotherUI.Password.title." followed by the screen type's
	 * string form, then "BrotherUI.Password.title". The same args go to both lookups, so
	 * placeholders in either variant get the same values.
	 */
	public static String getMessage(String name, DevScreenType screenType,
			String... args) {
		String key = "BrotherUI." + name;
		String screenKey = key + "." + screenType;

		// First try using the screen type to get the message
		String msg =
			Messages.getString(BrotherDeviceManager.class, screenKey, args);

		// A null result or one starting with "!" counts as no screen-specific text. Anything else
		// is returned, including an empty string. The generic lookup below is returned as it
		// comes, with no such check.
		if (msg != null && !msg.startsWith("!")) {
			return msg;
		}

		// Otherwise fall back to the generic message
		return Messages.getString(BrotherDeviceManager.class, key, args);
	}

	/**
	 * Create a form that allows the users to release one or more jobs
	 */
	public static UIDisplayForm createExpressReleaseForm(long deviceId,
			List<HeldPrintJob> jobs, DevScreenType screenType, Integer timeout) {
		// The Submit URL carries no action parameter, so a reply from this screen is told apart by
		// its input values rather than by testAction. Cancel adds "&action=cancel", which
		// isCancelEvent checks, the same as on every other prompt.
		final IOScreen screen = new IOScreen("release", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UISelection select = new UISelection(
			getMessage("ExpressRelease.title", screenType),
			getMessage("ExpressRelease.description", screenType), deviceId,
			screenType);
		select.enableAllMultiple();

		// One item per held job, built from its job event id and document name, in list order. An
		// empty list yields a selection with no items.
		for (HeldPrintJob item : jobs) {
			select.addItem(true, item.getJobEventId(), item.getDocumentName(),
				screenType);
		}

		screen.addObject(select);

		return new UIDisplayForm(screen);
	}

	/**
	 * Create a form that prompts the user to enter their password
	 */
	public static UIDisplayForm createPasswordForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// The field name "password" is the key getPasswordFromEvent looks for in the first input
		// value, so renaming it here breaks password detection. The same title text serves as both
		// title and description.
		final IOScreen screen = new IOScreen("password", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("Password.title",
			screenType), getMessage("Password.title", screenType), "password",
			"", screenType);
		// Masking is on for this field. The username, search and account-PIN fields leave it off.
		text.setMask(true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	/**
	 * Prompt the user for their password during card self association
	 */
	public static UIDisplayForm createCardSelfAssocPasswordForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// Uses the same screen name and field name, "password", as the login password form. So
		// getPasswordFromEvent, isPasswordEvent and isCardSelfAssocPasswordEvent all match a reply
		// from either form; only the title and description texts differ.
		final IOScreen screen = new IOScreen("password", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(
			getMessage("PasswordSelfAssoc.title", screenType),
			getMessage("PasswordSelfAssoc.description", screenType),
			"password", "", screenType);
		text.setMask(true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	/**
	 * Prompt the user to enter their user name
	 */
	public static UIDisplayForm createUsernameForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// The field name "username" must match the key in getUsernameFromEvent.
		// createCardSelfAssocUsernameForm uses the same name, so replies from both forms look
		// alike.
		final IOScreen screen = new IOScreen("username", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("Username.title",
			screenType), getMessage("Username.title", screenType), "username",
			"", screenType);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createSearchAccounts(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// The entered text comes back under the key "searchaccounts", which
		// getSearchAccountStringFromEvent and isSearchAccountsEvent read.
		final IOScreen screen = new IOScreen("searchaccounts", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("SearchAccounts.title",
			screenType), getMessage("SearchAccounts.title", screenType),
			"searchaccounts", "", screenType);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createCardPinForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// The key "cardpin" is read back by getCardPinFromEvent. The trailing true fills the same
		// constructor argument that createIDNumberForm fills with its onlyNumeric flag.
		final IOScreen screen = new IOScreen("cardpin", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("EnterPin.title",
			screenType), getMessage("EnterPin.title", screenType), "cardpin",
			"", screenType, true);
		text.setMask(true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createIDNumberPinForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// Uses the same prompt text as the card PIN form, but the field name "idnumberpin" keeps
		// the replies apart. getIDNumberPinFromEvent matches this form and getCardPinFromEvent
		// matches the other.
		final IOScreen screen = new IOScreen("idnumberpin", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("EnterPin.title",
			screenType), getMessage("EnterPin.title", screenType),
			"idnumberpin", "", screenType, true);
		text.setMask(true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	/**
	 * Prompt the user to enter their numeric ID
	 */
	public static UIDisplayForm createIDNumberForm(long deviceId,
			boolean mask, DevScreenType screenType, Integer timeout,
			boolean onlyNumeric) {
		// mask and the onlyNumeric flag are passed straight through, so the caller decides both.
		// The value comes back under "idnumber" for getIDNumberFromEvent, while the screen's own
		// name is also "idnumber".
		final IOScreen screen = new IOScreen("idnumber", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(
			getMessage("IDNumberForm.title", screenType),
			getMessage("IDNumberForm.description", screenType), "idnumber",
			"", screenType, onlyNumeric);
		text.setMask(mask);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	/**
	 * Prompt the user to enter their user name when performing card self
	 * association
	 */
	public static UIDisplayForm createCardSelfAssocUsernameForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// Uses the screen and field name "username" of the login username form. As a result
		// getUsernameFromEvent, isUsernameEvent and isCardSelfAssocUsernameEvent all match replies
		// from both forms.
		final IOScreen screen = new IOScreen("username", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(
			getMessage("UsernameSelfAssoc.title", screenType),
			getMessage("UsernameSelfAssoc.description", screenType),
			"username", "", screenType);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createSelectAccountByPinForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// The value comes back under "accountbypin" for getAccountPinFromEvent. Unlike the other
		// PIN prompts, this field is never given setMask(true).
		final IOScreen screen = new IOScreen("accountbypin", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("AccountByPin.title",
			screenType), getMessage("AccountByPin.title", screenType),
			"accountbypin", "", screenType, true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createNewPinEnterForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// This is the first of two entries of a new PIN; the value comes back under "newpinenter".
		// createNewPinConfirmForm asks again under "newpinconfirm", and the two keys keep the
		// replies apart for getNewPinEnterFromEvent and getNewPinConfirmFromEvent.
		final IOScreen screen = new IOScreen("newpinenter", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("NewPinEnter.title",
			screenType), getMessage("NewPinEnter.title", screenType),
			"newpinenter", "", screenType, true);
		text.setMask(true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createNewPinConfirmForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		// Second entry of the new PIN, read by getNewPinConfirmFromEvent and isNewPinConfirmEvent.
		// It is masked like the first entry.
		final IOScreen screen = new IOScreen("newpinconfirm", timeout);
		screen.setSubmit("OK", getURLPrefix(deviceId));
		screen.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		UITextArea text = new UITextArea(getMessage("NewPinConfirm.title",
			screenType), getMessage("NewPinConfirm.title", screenType),
			"newpinconfirm", "", screenType, true);
		text.setMask(true);
		screen.addObject(text);

		return new UIDisplayForm(screen);
	}

	/**
	 * Create a form that suggests login options to the user. E.g. username,
	 * card etc.
	 */
	public static UIDisplayForm createWelcomeForm(long deviceId,
			AuthenticationOptions authOptions, String titleMessage,
			DevScreenType screenType, Integer timeout) {
		// A null title falls back to the localized welcome title. Any other value, including an
		// empty string, is shown as given.
		if (titleMessage == null) {
			titleMessage = getMessage("WelcomeForm.title", screenType);
		}

		UILinkControl control = new UILinkControl(titleMessage,
			getMessage("WelcomeForm.description", screenType), screenType,
			timeout);
		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// Each login method adds a link only when the options allow it, in the fixed order
		// username/password, ID number, card. If none are allowed the form has no links, only the
		// Cancel back action. The action values match isUsernamePasswordEvent,
		// isIDNumberActionEvent and isCardSwipeEvent.
		if (authOptions.isAllowLoginByUsernamePassword()) {
			String link = getURLPrefix(deviceId) + "&action=usernamepass";
			control.addLink(link, getMessage("WelcomeForm.usernamepass",
				screenType));
		}

		if (authOptions.isAllowLoginById()) {
			String link = getURLPrefix(deviceId) + "&action=idnumber";
			control.addLink(link, getMessage("WelcomeForm.idnumber",
				screenType));
		}

		if (authOptions.isAllowLoginByCard()) {
			String link = getURLPrefix(deviceId) + "&action=cardswipe";
			control.addLink(link, getMessage("WelcomeForm.cardswipe",
				screenType));
		}

		return new UIDisplayForm(control);
	}

	/**
	 * Create the form listing the actions available to the user
	 */
	public static UIDisplayForm createActionForm(long deviceId,
			long jobsToRelease, DevScreenType screenType, Integer timeout) {
		// Both job links show the same count in parentheses; for example, jobsToRelease 3 appends
		// " (3)" to the express release and manage labels. The third link, action "device",
		// carries no count and is matched by isDeviceFuncsEvent.
		UILinkControl control = new UILinkControl(
			getMessage("ActionForm.title", screenType),
			getMessage("ActionForm.description", screenType), screenType,
			timeout);
		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// Actions "release" and "managejobs" are matched by isExpressReleaseEvent and
		// isManageJobs.
		String link = getURLPrefix(deviceId) + "&action=release";
		control.addLink(link, getMessage("ActionForm.ExpressRelease",
			screenType) + " (" + jobsToRelease + ")");

		link = getURLPrefix(deviceId) + "&action=managejobs";
		control.addLink(link, getMessage("ActionForm.ManageJobs", screenType) +
			" (" + jobsToRelease + ")");

		link = getURLPrefix(deviceId) + "&action=device";
		control.addLink(link, getMessage("ActionForm.MFCFeatures", screenType));

		return new UIDisplayForm(control);
	}

	/**
	 * Display the print jobs that are currently held
	 */
	public static UIDisplayForm createManageJobs(long deviceId,
			List<HeldPrintJob> jobs, DevScreenType screenType, Integer timeout) {
		UILinkControl control = new UILinkControl(
			getMessage("ManageJobs.title", screenType),
			getMessage("ManageJobs.description", screenType), screenType,
			timeout);
		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// Each job gets action "managedoc" plus its job event id as "jobeventid", so isManageDoc
		// recognises the reply and the id comes back as a request parameter. The list order is
		// kept as given, and an empty list leaves only the Cancel action.
		for (HeldPrintJob item : jobs) {
			String link =
				getURLPrefix(deviceId) + "&action=managedoc&jobeventid=" +
					item.getJobEventId();
			control.addLink(link, item.getDocumentName());
		}

		return new UIDisplayForm(control);
	}

	/**
	 * Display the accounts
	 */
	public static UIDisplayForm createSelectAccountForm(long deviceId,
			boolean chargePersonal, boolean searchOn,
			List<SharedAccount> accounts, DevScreenType screenType,
			Integer timeout) {
		// The same title text is used for both title and description.
		String title = getMessage("SelectAccount.title", screenType);

		UILinkControl control =
			new UILinkControl(title, title, screenType, timeout);

		// Links are added as search (when searchOn), then personal (when chargePersonal), then one
		// per shared account in list order. All of them use action "selectacct" and differ only in
		// acctid, which is "search", "personal" or the account id.
		if (searchOn) {
			String link =
				getURLPrefix(deviceId) + "&action=selectacct&acctid=search";
			control.addLink(link,
				getMessage("SelectAccount.search", screenType));
		}

		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		if (chargePersonal) {
			String link =
				getURLPrefix(deviceId) + "&action=selectacct&acctid=personal";
			control.addLink(link,
				getMessage("SelectAccount.personal", screenType));
		}

		for (SharedAccount acct : accounts) {
			String link =
				getURLPrefix(deviceId) + "&action=selectacct&acctid=" +
					acct.getAccountId();
			// Each account name is cut to the item width that UILinkControl reports for this
			// screen type.
			control.addLink(link, acct.getTruncatedAccountFullName(UILinkControl
				.getItemWidth(screenType).intValue()));
		}

		return new UIDisplayForm(control);
	}

	public static UIDisplayForm createAccountResultsForm(long deviceId,
			List<SharedAccount> accounts, DevScreenType screenType,
			Integer timeout) {
		String title = getMessage("AccountResults.title", screenType);

		UILinkControl control =
			new UILinkControl(title, title, screenType, timeout);

		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// Same layout as the account list, but with action "acctresults", so isAccountResults
		// recognises the choice rather than isSelectAccount. There are no search or personal
		// entries here.
		for (SharedAccount acct : accounts) {
			String link =
				getURLPrefix(deviceId) + "&action=acctresults&acctid=" +
					acct.getAccountId();
			control.addLink(link, acct.getTruncatedAccountFullName(UILinkControl
				.getItemWidth(screenType).intValue()));
		}

		return new UIDisplayForm(control);
	}

	public static UIDisplayForm createSelectAccountsByPinListForm(
			long deviceId, boolean isPersonal, DevScreenType screenType,
			Integer timeout) {
		UILinkControl control =
			new UILinkControl(getMessage("AccountsByPinList.title", screenType),
				getMessage("AccountsByPinList.title", screenType), screenType,
				timeout);
		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// All choices share the action "acctbypinlist" and differ only in the "choice" parameter:
		// personal (only when isPersonal), list, or pin. The list and pin links are always
		// present.
		if (isPersonal) {
			String link0 =
				getURLPrefix(deviceId) + "&action=acctbypinlist&choice=personal";
			control.addLink(link0,
				getMessage("SelectAccount.personal", screenType));
		}

		String link1 =
			getURLPrefix(deviceId) + "&action=acctbypinlist&choice=list";
		control.addLink(link1,
			getMessage("AccountsByPinList.list", screenType));

		String link2 =
			getURLPrefix(deviceId) + "&action=acctbypinlist&choice=pin";
		control.addLink(link2, getMessage("AccountsByPinList.pin", screenType));

		return new UIDisplayForm(control);
	}

	public static UIDisplayForm createSelectAccountsByPersonalPinForm(
			long deviceId, DevScreenType screenType, Integer timeout) {
		UILinkControl control =
			new UILinkControl(
				getMessage("AccountsByPersonalPin.title", screenType),
				getMessage("AccountsByPersonalPin.title", screenType),
				screenType, timeout);
		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// Both links share the action "acctbypersonalpin", matched by
		// isSelectAccountByPersonalPinEvent. The "choice" parameter is personal or pin.
		String link1 =
			getURLPrefix(deviceId) +
				"&action=acctbypersonalpin&choice=personal";
		control.addLink(link1,
			getMessage("SelectAccount.personal", screenType));

		String link2 =
			getURLPrefix(deviceId) + "&action=acctbypersonalpin&choice=pin";
		control
			.addLink(link2, getMessage("AccountsByPersonalPin.pin", screenType));

		return new UIDisplayForm(control);
	}

	/**
	 * Display the job details of a single job
	 */
	public static UIDisplayForm createJobDetailsForm(long deviceId,
			HeldPrintJob job, DevScreenType screenType, Integer timeout) {
		// includeDocname is false because the document name is already the title. On a touch panel
		// the flag is ignored, and the name still appears as the first column of the details.
		final String details = getJobDetailsString(job, false, screenType);

		final IOScreen screen = new IOScreen("jobdetails", timeout);
		// Submitting returns action "jobdetails" with the job's event id, which isJobDetailsEvent
		// matches. This screen has no Cancel back action.
		screen.setSubmit("Submit", getURLPrefix(deviceId) +
			"&action=jobdetails&jobeventid=" + job.getJobEventId());

		String title = job.getDocumentName();

		UIMessage msg =
			new UIMessage(title, title, details, screenType, false);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	/**
	 * Create the document management part of the UI
	 */
	public static UIDisplayForm createManageDoc(long deviceId,
			String jobEventId, HeldPrintJob job, DevScreenType screenType,
			Integer timeout) {
		// TOUCHPANEL gets a two-button either-or control. Every other screen type gets a link list
		// with an extra details link.
		if (screenType == DevScreenType.TOUCHPANEL) {
			return createManageDocTouchPanel(deviceId, jobEventId, job,
				screenType, timeout);
		} else {
			return createManageDocLCD(deviceId, jobEventId, job, screenType,
				timeout);
		}
	}

	/**
	 * Create the document management UI for touch panel devices
	 */
	public static UIDisplayForm createManageDocTouchPanel(long deviceId,
			String jobEventId, HeldPrintJob job, DevScreenType screenType,
			Integer timeout) {
		// The URLs use the jobEventId argument, not the id held in job, so they carry whichever id
		// the caller passes.
		String printURL =
			getURLPrefix(deviceId) + "&action=printdoc&jobeventid=" +
				jobEventId;
		String deleteURL =
			getURLPrefix(deviceId) + "&action=deletedoc&jobeventid=" +
				jobEventId;

		// The touch panel details are three fixed-width columns rather than lines separated by
		// newlines.
		String details = getJobDetailsString(job, true, screenType);

		UIEitherOrControl control =
			new UIEitherOrControl(getMessage("ManageDoc.title", screenType),
				details, getMessage("ManageDoc.print", screenType),
				getMessage("ManageDoc.cancel", screenType), printURL,
				deleteURL, timeout);

		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		return new UIDisplayForm(control);
	}

	/**
	 * Create the document management UI for the LCD devices
	 */
	public static UIDisplayForm createManageDocLCD(long deviceId,
			String jobEventId, HeldPrintJob job, DevScreenType screenType,
			Integer timeout) {
		String details = getJobDetailsString(job, true, screenType);

		// The LCD details lines become one line, with each newline turned into a space. For
		// example, "Report.pdf\nTime: ..." becomes "Report.pdf Time: ...".
		String description = details.replace('\n', ' ');

		UILinkControl control =
			new UILinkControl(getMessage("ManageDoc.title", screenType),
				description, screenType, timeout);
		control.setBack("Cancel", getURLPrefix(deviceId) + "&action=cancel");

		// Three links, with actions "printdoc", "deletedoc" and "details", matched by
		// isPrintDocEvent, isDeleteDocEvent and isDetailsEvent. Each carries the same jobeventid.
		String link =
			getURLPrefix(deviceId) + "&action=printdoc&jobeventid=" + jobEventId;
		control.addLink(link, getMessage("ManageDoc.print", screenType));

		link =
			getURLPrefix(deviceId) + "&action=deletedoc&jobeventid=" + jobEventId;
		control.addLink(link, getMessage("ManageDoc.cancel", screenType));

		link =
			getURLPrefix(deviceId) + "&action=details&jobeventid=" + jobEventId;
		control.addLink(link, getMessage("ManageDoc.details", screenType));

		return new UIDisplayForm(control);
	}

	/**
	 * Picks the layout by screen type. includeDocname affects only the LCD layout.
	 */
	private static
			String
			getJobDetailsString(HeldPrintJob job, boolean includeDocname,
					DevScreenType screenType) {
		if (screenType == DevScreenType.TOUCHPANEL) {
			return getJobDetailsStringTouchPanel(job, screenType);
		} else {
			return getJobDetailsStringLCD(job, includeDocname, screenType);
		}
	}

	private static String getJobDetailsStringLCD(HeldPrintJob job,
			boolean includeDocname, DevScreenType screenType) {
		// A new formatter is built per call, so these static methods share no DateFormat instance;
		// DateFormat is not thread-safe.
		final DateFormat dateFormatter =
			DateFormat
				.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		// The cast fails if the locale's factory returns some other DateFormat subclass, and the
		// catch then keeps the locale's short date-time format. With the pattern applied, 2:05 PM
		// on the 3rd of March prints as "2:05PM 3 Mar", with the month text and AM/PM marker
		// following the locale.
		try {
			((SimpleDateFormat) dateFormatter).applyPattern("h:mma d MMM");
		} catch (Exception e) {
		} // Keep the default format if the pattern cannot be applied

		final String jobDate = dateFormatter.format(job.getTime());

		StringBuilder sb = new StringBuilder();

		// Every line but the last ends in "\n". With includeDocname the name is the first of five
		// lines; otherwise there are four: time, pages, cost and owner.
		if (includeDocname) {
			sb.append(job.getDocumentName()).append("\n");
		}

		// capitalize upper-cases only the first character of each label, so "time" becomes "Time"
		// and the rest stays as it is.
		sb
			.append(StringUtils.capitalize(getMessage("ManageDoc.time",
				screenType))).append(": ").append(jobDate).append("\n");
		sb
			.append(StringUtils.capitalize(getMessage("ManageDoc.pages",
				screenType))).append(": ").append(job.getTotalPages())
			.append("\n");

		sb
			.append(StringUtils.capitalize(getMessage("ManageDoc.cost",
				screenType))).append(": ")
			.append(job.getFormattedJobCost()).append("\n");

		sb
			.append(StringUtils.capitalize(getMessage("ManageDoc.owner",
				screenType))).append(": ")
			.append(job.getPrintedByUser());

		return sb.toString();
	}

	private static String getJobDetailsStringTouchPanel(HeldPrintJob job,
			DevScreenType screenType) {
		// Same per-call formatter as the LCD layout, but with the date first, for example "3 Mar
		// 2:05PM".
		final DateFormat dateFormatter =
			DateFormat
				.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		try {
			((SimpleDateFormat) dateFormatter).applyPattern("d MMM h:mma");
		} catch (Exception e) {
		} // Keep the default format if the pattern cannot be applied

		final String jobDate = dateFormatter.format(job.getTime());

		StringBuilder sb = new StringBuilder();

		// Closing the Formatter here does not lose the text, because it writes into sb, which
		// stays readable after the close.
		try (Formatter formatter = new Formatter(sb)) {
			// Pages, cost and date share one column, separated by two spaces. For example: "Pages:
			// 12  1.20  3 Mar 2:05PM".
			String detailsLine =
				getMessage("ManageDoc.pages", screenType) + ": " +
					job.getTotalPages() + "  " + job.getFormattedJobCost() +
					"  " + jobDate;

			String ownerLine =
				getMessage("ManageDoc.owner", screenType) + ": " +
					job.getPrintedByUser();

			// Each of the three values is left-aligned, padded with spaces to 33 characters and
			// cut at 33, so the result is always 99 characters long. A 10-character name gets 23
			// trailing spaces, and a 40-character name loses its last 7 characters.
			formatter.format("%-33.33s%-33.33s%-33.33s", job.getDocumentName(),
				detailsLine, ownerLine);
		}

		logger.debug("doc string =\"{}\"", sb);

		return sb.toString();
	}

	public static UIDisplayForm createFatalErrorForm(String message,
			DevScreenType screenType, Integer timeout) {

		// Unlike the other message screens, this one sets no submit URL and takes no device id.
		// The caller's message is shown as the body under the fatal error title.
		final IOScreen screen = new IOScreen("fatalerror", timeout);

		UIMessage msg = new UIMessage(
			getMessage("FatalError.title", screenType),
			getMessage("FatalError.title", screenType), message, screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	// Shows a titled message with a submit button
	private static UIDisplayForm createMessageForm(Long deviceId,
			String name, String key, DevScreenType screenType, Integer timeout) {
		// name serves both as the screen name and as the submit action. Each wrapper's name must
		// therefore equal the string its is*Event method tests, for example "nojobs" here and in
		// isNoJobsEvent. key picks the texts "<key>.title", used as title and description, and
		// "<key>.body".
		final IOScreen screen = new IOScreen(name, timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) + "&action=" + name);

		UIMessage msg = new UIMessage(
			getMessage(key + ".title", screenType),
			getMessage(key + ".title", screenType),
			getMessage(key + ".body", screenType), screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createPasswordAuthFailForm(Long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "passwordauthfail", "PasswordFail",
			screenType, timeout));
	}

	public static UIDisplayForm createCardAuthFailForm(Long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "cardauthfail", "CardFail",
			screenType, timeout));
	}

	public static UIDisplayForm createNoAccountsForm(Long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "noaccounts", "NoAccounts",
			screenType, timeout));
	}

	public static UIDisplayForm createNoAccountForPinForm(Long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "noaccountforpin",
			"NoAccountForPin", screenType, timeout));
	}

	public static UIDisplayForm createIDNumberAuthFailForm(Long deviceId,
			DevScreenType screenType, boolean isPin, Integer timeout) {
		final IOScreen screen = new IOScreen("idnumberauthfail", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) +
			"&action=idnumberauthfail");

		// isPin picks the PIN-specific body. The title, screen name and action stay the same
		// either way, so isIDNumberAuthFailEvent matches both variants.
		final String bodyKey = isPin ? "IDNumberPinFail.body": "IDNumberFail.body";

		final UIMessage msg =
			new UIMessage(getMessage("IDNumberFail.title", screenType),
				getMessage("IDNumberFail.title", screenType),
				getMessage(bodyKey, screenType), screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createUserDisabledForm(Long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "userdisabled", "UserDisabled",
			screenType, timeout));
	}

	public static UIDisplayForm createAccessDeniedForm(Long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "accessdenied", "AccessDenied",
			screenType, timeout));
	}

	public static UIDisplayForm createReleaseFailForm(long deviceId,
			String message, DevScreenType screenType, Integer timeout) {
		final IOScreen screen = new IOScreen("releasefail", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) + "&action=releasefail");

		// The caller's message follows the generic body after ". ". For example, a body "X" and a
		// message "Y" give "X. Y".
		UIMessage msg = new UIMessage(
			getMessage("ReleaseFail.title", screenType),
			getMessage("ReleaseFail.title", screenType),
			getMessage("ReleaseFail.body", screenType) + ". " + message,
			screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createExpressReleaseSuccessForm(long deviceId,
			int numReleased, DevScreenType screenType, Integer timeout) {
		final IOScreen screen = new IOScreen("expressreleasesuccess", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) + "&action=expressreleasesuccess");

		String body;

		// Exactly one released job uses a separate text with no arguments. Any other count,
		// including 0, goes to the plural text with the count as its argument, for example 3
		// passed as "3".
		if (numReleased == 1) {
			body = getMessage("ExpressReleaseSuccess1.body", screenType);
		} else {
			body =
				getMessage("ExpressReleaseSuccess.body", screenType,
					Integer.toString(numReleased));
		}

		UIMessage msg = new UIMessage(
			getMessage("ExpressReleaseSuccess.title", screenType),
			getMessage("ExpressReleaseSuccess.title", screenType),
			body, screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createLockFailForm(long deviceId,
			int errorCode, DevScreenType screenType, Integer timeout) {
		final IOScreen screen = new IOScreen("lockfail", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) + "&action=lockfail");

		// The numeric error code is appended after a space; for example, code 5 shows the
		// lock-fail body followed by " 5".
		UIMessage msg = new UIMessage(getMessage("LockFail.title", screenType),
			getMessage("LockFail.title", screenType),
			getMessage("LockFail.body", screenType) + " " + errorCode, screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createCardSwipeForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		final IOScreen screen = new IOScreen("cardswipe", timeout);
		// Submit posts action "cardswipe", the same action the welcome form's card link uses, so
		// isCardSwipeEvent matches replies from both.
		screen.setSubmit("Submit", getURLPrefix(deviceId) + "&action=cardswipe");

		UIIdScanner idScanner =
			new UIIdScanner(getMessage("CardSwipe.title", screenType),
				getMessage("CardSwipe.title", screenType),
				getMessage("CardSwipe.body", screenType),
				screenType);
		screen.addObject(idScanner);

		return new UIDisplayForm(screen);
	}

	/**
	 * This overload takes a job count and passes it into the body text as a string. The
	 * two-argument overload below shows the same "AutoRelease" texts through createMessageForm,
	 * with no argument. Both use the screen name and action "autorelease".
	 */
	public static UIDisplayForm createAutoReleaseForm(long deviceId,
			int numReleasedJobs, DevScreenType screenType, Integer timeout) {

		final IOScreen screen = new IOScreen("autorelease", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) + "&action=autorelease");
		String bodyMsg =
			getMessage("AutoRelease.body", screenType,
				Integer.toString(numReleasedJobs));
		UIMessage msg = new UIMessage(
			getMessage("AutoRelease.title", screenType),
			getMessage("AutoRelease.title", screenType), bodyMsg, screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createNewPinFailShortForm(long deviceId,
			DevScreenType screenType, Integer timeout) {

		// The number inserted into the body is the literal 4, so the text changes only if this
		// literal does.
		final IOScreen screen = new IOScreen("newpinfailshort", timeout);
		screen.setSubmit("Submit", getURLPrefix(deviceId) +
			"&action=newpinfailshort");

		// Minimum length of a new PIN
		final String bodyMsg =
			getMessage("NewPinFailShort.body", screenType,
				Integer.toString(4));
		UIMessage msg = new UIMessage(
			getMessage("NewPinFailShort.title", screenType),
			getMessage("NewPinFailShort.title", screenType), bodyMsg,
			screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static UIDisplayForm createNoJobsForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "nojobs", "NoJobs", screenType,
			timeout));
	}

	public static UIDisplayForm createAutoReleaseForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "autorelease", "AutoRelease",
			screenType, timeout));
	}

	public static UIDisplayForm createCardSelfAssociationForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "cardselfassoc",
			"CardSelfAssociation", screenType, timeout));
	}

	public static UIDisplayForm createNewPinForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "newpin", "NewPin", screenType,
			timeout));
	}

	public static UIDisplayForm createCardSelfAssocConfirmationForm(
			long deviceId, DevScreenType screenType, Integer timeout) {
		// Hyphenated names such as "cardselfassoc-confirm" are matched exactly by
		// isCardSelfAssocConfirmationEvent. They never match "cardselfassoc", which is a different
		// action.
		return (createMessageForm(deviceId, "cardselfassoc-confirm",
			"CardSelfAssocConfirmation", screenType, timeout));
	}

	public static UIDisplayForm createNewPinSuccessForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "newpinsuccess",
			"NewPinSuccess", screenType, timeout));
	}

	public static UIDisplayForm createCardSelfAssocFailForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "cardselfassoc-fail",
			"CardSelfAssocFail", screenType, timeout));
	}

	public static UIDisplayForm createNewPinMismatchForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "newpinmismatch",
			"NewPinMismatch", screenType, timeout));
	}

	public static UIDisplayForm createNewPinFailForm(long deviceId,
			DevScreenType screenType, Integer timeout) {
		return (createMessageForm(deviceId, "newpinfail", "NewPinFail",
			screenType, timeout));
	}

	public static UIDisplayForm createLoginSummaryForm(long deviceId,
			String balance, String accountName, boolean isUnrestricted,
			DevScreenType screenType, Integer timeout) {
		// The submit URL is empty, so this screen's reply carries no device prefix and no action
		// for testAction to match.
		final IOScreen screen = new IOScreen("logincomplete", timeout);
		screen.setSubmit("Submit", "");

		String truncAcctName = null;
		// A null accountName selects the personal texts below. Otherwise the name is cut to 30
		// characters, or to 100 on a touch panel.
		if (accountName != null) {
			int width = 30;

			if (screenType == DevScreenType.TOUCHPANEL) {
				width = 100;
			}
			truncAcctName =
				SharedAccount.getTruncatedAccountFullName(accountName, width);
		}

		String balanceLine;
		// There are four texts. Unrestricted users see no balance. Restricted users get the
		// balance appended after a space with a final period; for example, balance "5.00" with no
		// account gives the personal text followed by " 5.00.".
		if (isUnrestricted) {
			if (truncAcctName != null) {
				balanceLine =
					getMessage("LoginSummary.body.acct.unrestricted",
						screenType, truncAcctName);
			} else {
				balanceLine =
					getMessage("LoginSummary.body.personal.unrestricted",
						screenType);
			}
		} else {
			if (truncAcctName != null) {
				balanceLine =
					getMessage("LoginSummary.body.acct", screenType,
						truncAcctName) + " " + balance + ".";
			} else {
				balanceLine =
					getMessage("LoginSummary.body.personal", screenType) +
						" " + balance + ".";
			}
		}

		final UIMessage msg = new UIMessage(getMessage("LoginSummary.title",
			screenType), getMessage("LoginSummary.title", screenType),
			balanceLine, screenType);
		screen.addObject(msg);

		return new UIDisplayForm(screen);
	}

	public static ActivateLock createActivateLockCommand(long deviceId,
			String username, boolean allowColorPrints, boolean allowScanning,
			boolean allowWebApps) {

		// The user name is cut to its first 15 characters; for example, an 18-character name keeps
		// characters 0 to 14, and shorter names are unchanged. A null username throws here. The
		// debug log still shows the full name.
		String truncUser =
			username.substring(0, Math.min(15, username.length()));

		ActivateLock lock = new ActivateLock(truncUser, getURLPrefix(deviceId));

		logger.debug("Activating lock for user {} with allow color = {}",
			username, allowColorPrints);

		// The colour flag varies only the four print-type permissions. allowScanning varies only
		// the first argument of scan-and-send, and send-fax is given true for both arguments.
		lock.addCopyPermission(true, allowColorPrints);
		lock.addDirectPrintPermission(true, allowColorPrints);
		lock.addPrintFaxPermission(true, allowColorPrints);
		lock.addPcPrintPermission(true, allowColorPrints);
		lock.addScanAndSendPermission(allowScanning, true);
		lock.addSendFaxPermission(true, true);

		// Without allowWebApps no web-app permission entry is added at all, not even one with
		// false.
		if (allowWebApps) {
			lock.addWebAppPermissions(true);
		}

		return lock;
	}

	public static DeactivateLock createDeactivateLockCommand(long deviceId) {
		return new DeactivateLock(getURLPrefix(deviceId));
	}

	public static GetLastUserLogCommand createGetLogsCommand(long deviceId) {
		return new GetLastUserLogCommand(getURLPrefix(deviceId));
	}

	public static SerioCommand createPageLimitCommand(long deviceId,
			long maxPages) {
		// Enables the limit before setting the maximum. The disable command below sends only the
		// enable flag, as false, and no maximum.
		UpdateDBCommand command = new UpdateDBCommand(getURLPrefix(deviceId));
		command.addPageLimitEnable(true);

		command.addPageLimitMax(maxPages);

		return command;
	}

	public static SerioCommand disablePageLimitCommand(long deviceId) {
		UpdateDBCommand command = new UpdateDBCommand(getURLPrefix(deviceId));
		command.addPageLimitEnable(false);

		return command;
	}

	public static SerioCommand createReadDbCommand(long deviceId) {
		// Asks only for the device description. A DbReadDone event is turned into key-value pairs
		// by parseDbReadDone.
		ReadDBCommand command = new ReadDBCommand(getURLPrefix(deviceId));

		command.addDeviceDesc();

		return command;
	}

	/**
	 * A GET has no XML body, so it yields a plain SerioEvent holding only the request parameters,
	 * with version "unknown". A POST must carry XML whose root is SerioEvent. Its first child
	 * element names the event, and the query parameters are attached to every event built. Unknown
	 * event names return null, structural problems throw BrotherParseException, and malformed XML
	 * or a non-numeric number fails in the parser or in Integer.parseInt.
	 */
	public static SerioEvent convertRequestToEvent(
			final HttpServletRequest request) throws Exception {

		if (request.getMethod().equalsIgnoreCase("GET")) {
			return new SerioEvent(normalizeParameterValues(request.getParameterMap()), "unknown");
		}

		// The body is read before the parameters, so that a body sent as a form is not taken
		// for form fields; the parameters are then those of the query string.
		String data = extractData(request);
		Map<String, String> params = normalizeParameterValues(request
			.getParameterMap());

		logger.debug("request data = {}", data);

		// Extract the xml alone rather than pass the entire post data to the
		// parser
		String xml = extractXML(data);

		logger.debug("request xml data = {}", xml);

		Document doc = XMLSerializer.parseXML(xml);

		logger.debug("document = {}", XMLSerializer.documentToString(doc));
		Element root = doc.getDocumentElement();

		// The root tag test ignores case, so "serioevent" is accepted too.
		if (!root.getTagName().equalsIgnoreCase("SerioEvent")) {
			String msg =
				"Received an event from the brother that was not a SerioEvent: " +
					root.getTagName();
			throw new BrotherParseException(msg);
		}

		String serioVersion = root.getAttribute("version");

		// Only the root's first child node is examined. If whitespace or a comment comes before
		// the event element, that first child is not an Element, and the else branch at the end
		// throws.
		final Node child = root.getFirstChild();
		if (child instanceof Element) {
			final Element childElement = (Element) child;

			String eventName = childElement.getNodeName();

			if (eventName.equalsIgnoreCase("LaunchReqReceived")) {
				// This event must contain a user id and may also contain
				// key-value pair data such as a card id
				EventLaunchReq launchReq =
					new EventLaunchReq(params, serioVersion);
				// getChildElement matches the name exactly, so an element named "userid" is not
				// found, unlike the case-insensitive event-name tests.
				Element userIdElement = getChildElement(childElement, "UserId");
				if (userIdElement == null) {
					String msg = "Userid is missing";
					throw new BrotherParseException(msg);
				}

				String userId = userIdElement.getTextContent();
				launchReq.setUserId(userId);

				// Check to see if it contains a card id
				final Element launchArgs =
					getChildElement(childElement, "LaunchArguments");

				if (launchArgs == null) {
					String msg =
						"LaunchReqReceived is missing LaunchArguments";
					throw new BrotherParseException(msg);
				}

				// Entries without a Key or Value are skipped, so list can be empty even when
				// LaunchArguments has children.
				final List<EventKeyValue> list = getKeyValueList(launchArgs);

				// An empty LaunchArguments is allowed and leaves the card value unset. A non-empty
				// one must start with a CardID entry (key compared ignoring case); any later
				// entries are ignored.
				if (!list.isEmpty()) {
					// Only the first key value is used and it must be a card id
					EventKeyValue keyValue = list.getFirst();

					if (!keyValue.getKey().equalsIgnoreCase("CardID")) {
						String msg =
							"LaunchReqReceived has keyvalues but not a cardid";
						throw new BrotherParseException(msg);
					}

					launchReq.setCardValue(keyValue.getValue());
				}

				return launchReq;

			} else if (eventName.equalsIgnoreCase("UserInput")) {
				// Sent when a form has been filled in
				EventUserInput userInput =
					new EventUserInput(params, serioVersion);
				Element userInputValues =
					getChildElement(childElement, "UserInputValues");

				if (userInputValues == null) {
					String msg = "User input event is missing values";
					throw new BrotherParseException(msg);
				}

				// Every key-value is stored here, but getValueFromEvent later reads only the first
				// one.
				List<EventKeyValue> list = getKeyValueList(userInputValues);

				userInput.setUserInput(list);

				// ErrorInfo is required too: a missing one throws even after the values were read,
				// and a non-numeric one throws NumberFormatException.
				int errorNum = parseErrorInfo(childElement);

				userInput.setErrorCode(errorNum);

				return userInput;
			} else if (eventName.equalsIgnoreCase("LockDone")) {
				// LockDone and DbUpdateDone carry only the error number. A missing ErrorInfo
				// throws through parseErrorInfo.
				int errorNum = parseErrorInfo(childElement);
				return new EventLockDone(params, serioVersion, errorNum);
			} else if (eventName.equalsIgnoreCase("LastUserLog")) {
				// LastUserLog and DbReadDone have optional parts, so their parsers walk all
				// children rather than demanding specific elements.
				return parseLastUserLog(params, serioVersion, childElement);
			} else if (eventName.equalsIgnoreCase("DbUpdateDone")) {
				int errorNum = parseErrorInfo(childElement);
				return new DbUpdateDone(params, serioVersion, errorNum);
			} else if (eventName.equalsIgnoreCase("DbReadDone")) {
				return parseDbReadDone(params, serioVersion, childElement);
			} else {
				// Unknown events are not processed
				return null;
			}
		} else {
			String msg = "child is not an element";
			throw new BrotherParseException(msg);
		}
	}

	/**
	 * Returns the ErrorInfo text as a number, for example "0" gives 0. Whitespace around the text
	 * makes Integer.parseInt throw NumberFormatException. Callers store the result in an int,
	 * which unboxes it.
	 */
	private static Integer parseErrorInfo(final Element element)
			throws Exception {
		final Element errorInfo = getChildElement(element, "ErrorInfo");
		if (errorInfo == null) {
			String msg = "User input event is missing error info";
			throw new BrotherParseException(msg);
		}

		return Integer.parseInt(errorInfo.getTextContent());
	}

	/**
	 * Unlike parseErrorInfo, this treats ErrorInfo as optional: when it is absent no error code is
	 * set. Children are read in document order, so a later ErrorInfo replaces an earlier one, and
	 * each ReadResults block adds its entries.
	 */
	private static DbReadDone parseDbReadDone(Map<String, String> params,
			String serioVersion, final Element root) {

		Integer errorInfo = null;
		final DbReadDone dbReadDone = new DbReadDone(params, serioVersion);
		logger.debug("Parseing the DbReadDone event");

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {
			Node childNode = children.item(i);

			if (childNode instanceof Element) {
				Element childElement = (Element) childNode;
				String name = childNode.getNodeName();

				if (name.equalsIgnoreCase("ErrorInfo")) {
					errorInfo = Integer.parseInt(childElement.getTextContent());
					if (errorInfo != null) {
						dbReadDone.setErrorCode(errorInfo);
					}
				} else if (name.equalsIgnoreCase("ReadResults")) {
					parseDbReadResults(dbReadDone, childElement);
				}
			}
		}

		return dbReadDone;
	}

	/**
	 * Only ReadResult children are used. Other elements and text nodes are skipped.
	 */
	private static void parseDbReadResults(final DbReadDone dbReadDone,
			final Element root) {

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {
			final Node childNode = children.item(i);

			if (childNode instanceof Element) {
				Element childElement = (Element) childNode;
				final String name = childNode.getNodeName();

				if (name.equalsIgnoreCase("ReadResult")) {
					parseDbResult(dbReadDone, childElement);
				}
			}
		}
	}

	/**
	 * If Key or Value appears more than once, the last one wins. A result missing either one is
	 * dropped with no error logged.
	 */
	private static void parseDbResult(final DbReadDone dbReadDone,
			final Element root) {

		String key = null;
		String value = null;

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {

			final Node childNode = children.item(i);
			if (childNode instanceof Element) {
				Element childElement = (Element) childNode;
				final String name = childNode.getNodeName();

				if (name.equalsIgnoreCase("Key")) {
					key = childElement.getTextContent();
					logger.debug("Reading db key = {}", key);
				} else if (name.equalsIgnoreCase("Value")) {
					value = childElement.getTextContent();
					logger.debug("Reading db value = {}", value);
				}
			}
		}

		if (key != null && value != null) {
			dbReadDone.addKeyValue(key, value);
		}
	}

	/**
	 * Every field is optional. A missing time defaults to the moment of parsing, and a missing
	 * ErrorInfo or UserId stays null. Without a JobLogs element the job list is null rather than
	 * empty.
	 */
	private static EventLastUserLog
			parseLastUserLog(Map<String, String> params, String serioVersion,
					final Element root) throws Exception {

		logger.debug("Parsing the user log event");
		String userId = null;
		Date loginTime = new Date();
		Date logoutTime = new Date();
		Integer errorInfo = null;

		// The pattern has no zone field, so times are read in the JVM's default time zone.
		// parse(String) needs only a parsable prefix, so a zone suffix after the seconds is
		// ignored.
		final DateFormat formatter = new java.text.SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
		ArrayList<JobLog> jobs = null;

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {

			final Node childNode = children.item(i);

			if (childNode instanceof Element) {
				Element childElement = (Element) childNode;
				final String name = childNode.getNodeName();

				if (name.equalsIgnoreCase("ErrorInfo")) {
					// A non-numeric ErrorInfo here is not caught and ends the parse with
					// NumberFormatException.
					errorInfo = Integer.parseInt(childElement.getTextContent());
				} else if (name.equalsIgnoreCase("UserId")) {
					userId = childElement.getTextContent();
				} else if (name.equalsIgnoreCase("LoginTime")) {
					String dateStr = childElement.getTextContent();

					// A bad time string is logged and replaced with the current time, so it does
					// not fail the whole event.
					try {
						loginTime = formatter.parse(dateStr);
					} catch (Exception e) {
						logger
							.debug(
								"Failed to parse login time so ignore it and use time now: {}",
								dateStr);
						loginTime = new Date();
					}
				} else if (name.equalsIgnoreCase("LogoutTime")) {
					String dateStr = childElement.getTextContent();
					try {
						logoutTime = formatter.parse(dateStr);
					} catch (Exception e) {
						logger
							.debug(
								"Failed to parse logout time so ignore it and use time now: {}",
								dateStr);
						logoutTime = new Date();
					}
				} else if (name.equalsIgnoreCase("JobLogs")) {
					jobs = parseJobLog(childElement);
				}
			}
		}

		return new EventLastUserLog(params, serioVersion, userId, loginTime,
			logoutTime, errorInfo, jobs);
	}

	/**
	 * The func attribute picks the parser: Copy and DirectPrint both become a CopyJobLog, and
	 * ScanAndSend becomes a ScanJobLog. Any other func is skipped without an entry, and so is a
	 * missing one, for which getAttribute returns an empty string.
	 */
	private static ArrayList<JobLog> parseJobLog(final Element root)
			throws Exception {

		final ArrayList<JobLog> logs = new ArrayList<JobLog>();

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {

			final Node childNode = children.item(i);

			if (childNode instanceof Element) {
				Element childElement = (Element) childNode;
				final String name = childNode.getNodeName();

				if (name.equalsIgnoreCase("JobLog")) {
					// Check to see what kind of job it is
					String function = childElement.getAttribute("func");

					if (function.equalsIgnoreCase("Copy")
							|| function.equalsIgnoreCase("DirectPrint")) {
						final CopyJobLog copyJob = parseCopyJob(childElement);
						logs.add(copyJob);
					} else if (function.equalsIgnoreCase("ScanAndSend")) {
						final ScanJobLog scanJob = parseScanJob(childElement);
						logs.add(scanJob);
					}
				}
			}
		}

		return logs;
	}

	/**
	 * Each LogItem's attr attribute names the field, compared ignoring case. Unknown attrs are
	 * ignored, and absent ones keep their defaults of false, null or 0. Boolean.parseBoolean
	 * accepts only "true" in any case, so "1" reads as false. A non-numeric NumSendPages or
	 * JobResult throws NumberFormatException.
	 */
	private static ScanJobLog parseScanJob(final Element root) {
		logger.debug("Parsing scan job");

		boolean duplex = false;
		String paperSize = null;
		String scanTo = null;
		String resolution = null;
		String colorMode = null;
		String destination = null;

		int numSendPages = 0;
		int jobResult = 0;

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {

			final Node childNode = children.item(i);

			if (childNode instanceof Element) {

				Element childElement = (Element) childNode;
				String name = childNode.getNodeName();

				if ("LogItem".equalsIgnoreCase(name)) {
					String attribute = childElement.getAttribute("attr");

					if ("DuplexScanEnable".equalsIgnoreCase(attribute)) {
						String duplexStr = childElement.getTextContent();
						duplex = Boolean.parseBoolean(duplexStr);
					} else if ("DocSize".equalsIgnoreCase(attribute)) {
						paperSize = childElement.getTextContent();
					} else if ("NumSendPages".equalsIgnoreCase(attribute)) {
						String pagesStr = childElement.getTextContent();
						numSendPages = Integer.parseInt(pagesStr);
					} else if ("ScanTo".equalsIgnoreCase(attribute)) {
						scanTo = childElement.getTextContent();
					} else if ("Resolution".equalsIgnoreCase(attribute)) {
						resolution = childElement.getTextContent();
					} else if ("ColorMode".equalsIgnoreCase(attribute)) {
						colorMode = childElement.getTextContent();
					} else if ("Destination".equalsIgnoreCase(attribute)) {
						destination = childElement.getTextContent();
					} else if ("JobResult".equalsIgnoreCase(attribute)) {
						String resultStr = childElement.getTextContent();
						jobResult = Integer.parseInt(resultStr);
					}
				}
			}
		}

		return new ScanJobLog(duplex, paperSize, jobResult, scanTo, resolution,
			colorMode, numSendPages, destination);
	}

	/**
	 * Uses the same LogItem scheme as parseScanJob, with the copy field names DuplexPrintEnable
	 * and PaperSize in place of the scan names. A page count or result that is not a number throws
	 * NumberFormatException.
	 */
	private static CopyJobLog parseCopyJob(final Element root) {

		logger.debug("Parsing copy job");

		boolean duplex = false;
		String paperSize = null;

		int numMonoPages = 0;
		int numColorPages = 0;
		int jobResult = 0;

		final NodeList children = root.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {

			final Node childNode = children.item(i);
			if (childNode instanceof Element) {
				final Element childElement = (Element) childNode;
				String name = childNode.getNodeName();

				if ("LogItem".equalsIgnoreCase(name)) {
					final String attribute = childElement.getAttribute("attr");

					if ("DuplexPrintEnable".equalsIgnoreCase(attribute)) {
						final String duplexStr = childElement.getTextContent();
						duplex = Boolean.parseBoolean(duplexStr);
					} else if ("PaperSize".equalsIgnoreCase(attribute)) {
						paperSize = childElement.getTextContent();
					} else if ("NumMonoPages".equalsIgnoreCase(attribute)) {
						String pagesStr = childElement.getTextContent();
						numMonoPages = Integer.parseInt(pagesStr);
					} else if ("NumColorPages".equalsIgnoreCase(attribute)) {
						String pagesStr = childElement.getTextContent();
						numColorPages = Integer.parseInt(pagesStr);
					} else if ("JobResult".equalsIgnoreCase(attribute)) {
						String resultStr = childElement.getTextContent();
						jobResult = Integer.parseInt(resultStr);
					}
				}
			}
		}

		return new CopyJobLog(duplex, paperSize, jobResult, numMonoPages,
			numColorPages);
	}

	/**
	 * A KeyValueData entry that lacks a Key or a Value child is logged and skipped. Entries keep
	 * document order, and callers read only the first one.
	 */
	private static List<EventKeyValue> getKeyValueList(
			final Element userInputValues) {
		final List<EventKeyValue> list = new ArrayList<EventKeyValue>();

		final NodeList children = userInputValues.getChildNodes();

		for (int i = 0; i < children.getLength(); ++i) {

			Node childNode = children.item(i);

			// The KeyValueData name test ignores case, but the Key and Value lookups below are
			// exact.
			if (childNode.getNodeName().equalsIgnoreCase("KeyValueData")
					&& childNode instanceof Element) {
				Element childElement = (Element) childNode;

				Element keyElement = getChildElement(childElement, "Key");

				if (keyElement == null) {
					logger.error("Missing key in key value data");
					continue;
				}

				Element valueElement = getChildElement(childElement, "Value");
				if (valueElement == null) {
					logger.error("Missing value in key value data");
					continue;
				}

				// create an event for this
				EventKeyValue event =
					new EventKeyValue(keyElement.getTextContent(),
						valueElement.getTextContent());
				list.add(event);
			}
		}

		return list;
	}

	/**
	 * Returns the first direct child element whose name equals childName exactly, case included.
	 * Deeper descendants are not searched, and null means there is no such child.
	 */
	private static Element getChildElement(final Element node,
			final String childName) {

		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {

			final Node childNode = children.item(i);

			if (childNode instanceof Element && childNode.getNodeName().equals
				(childName)) {
				// Found it
				return (Element) childNode;
			}
		}

		// Failed to find the given child
		return null;
	}

	/**
	 * Each parameter becomes one comma-joined string; for example, action=a&action=b gives "a,b",
	 * which testAction would match against neither "a" nor "b". The map is sized to the parameter
	 * count.
	 */
	private static Map<String, String> normalizeParameterValues(
			Map<String, String[]> parameters) {

		Map<String, String> normalizedParameters =
			new HashMap<String, String>(parameters.size());

		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			normalizedParameters.put(entry.getKey(),
				StringUtils.join(entry.getValue(), ","));
		}

		return normalizedParameters;
	}

	/**
	 * Keeps the text from the first "<?xml" up to and including the first "</SerioEvent>".
	 * Anything the device sends before the declaration or after the closing tag is dropped before
	 * parsing. Without a declaration the text starts at "<SerioEvent"; without the closing tag it
	 * runs to the end.
	 */
	private static String extractXML(final String requestStr) {
		String startTag = "<?xml";
		String endTag = "</SerioEvent>";

		// For "abc<?xml ...?><SerioEvent>...</SerioEvent>xyz", start is 3 and end points just past
		// the closing tag, so "abc" and "xyz" are cut off. With neither "<?xml" nor "<SerioEvent"
		// present, start is 0.
		int start = requestStr.indexOf(startTag);
		if (start < 0) {
			start = Math.max(requestStr.indexOf("<SerioEvent"), 0);
		}
		logger.debug("start = {}", start);

		// The search for the closing tag begins at start, so a closing tag that comes before the
		// declaration is not used.
		int end = requestStr.indexOf(endTag, start);
		logger.debug("end = {}", end);

		// Return a new string with just the xml
		end = end < 0 ? requestStr.length() : end + endTag.length();
		return requestStr.substring(start, end);
	}

	/**
	 * Reads the body line by line and appends "\n" after every line. Any line endings come out as
	 * "\n", and a final newline is always added. An IOException is rethrown as an
	 * UncheckedIOException.
	 */
	private static String extractData(final HttpServletRequest request) {
		try {
			// Under the servlet API, getReader throws IllegalStateException if the request's input
			// stream was already taken.
			BufferedReader reader = request.getReader();

			StringBuilder sb = new StringBuilder();

			String line = reader.readLine();

			while (line != null) {
				sb.append(line).append("\n");
				line = reader.readLine();
			}

			reader.close();

			return sb.toString();

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * True when the event is a user-input event whose first value has the key "username". The
	 * value itself is not checked, so an empty string still counts.
	 */
	public static boolean isUsernameEvent(SerioEvent event) {
		return (getUsernameFromEvent(event) != null);
	}

	public static boolean isIDNumberEvent(SerioEvent event) {
		return (getIDNumberFromEvent(event) != null);
	}

	/**
	 * Unlike isIDNumberEvent, which looks for an entered value, this checks only the action
	 * "idnumber" sent by the welcome form's link.
	 */
	public static boolean isIDNumberActionEvent(SerioEvent event) {
		return testAction(event, "idnumber");
	}

	/**
	 * Only the first key-value of a user-input event is compared, and the key must match exactly,
	 * case included. Any other event type, an empty input list or a different first key gives
	 * null. A form that submits several fields is therefore recognised only by its first one.
	 */
	public static String getValueFromEvent(SerioEvent event, String key) {
		if (event instanceof EventUserInput) {
			final EventUserInput userEvent = (EventUserInput) event;

			final List<EventKeyValue> input = userEvent.getUserInput();

			if (input.isEmpty()) {
				logger.error("Missing input data in user event");
				return null;
			}

			EventKeyValue keyval = input.getFirst();

			if (keyval.getKey().equals(key)) {
				String value = keyval.getValue();
				// The value may be a password or PIN so it is not logged
				logger.debug("Received event ({}) with a value", key);

				return value;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static String getUsernameFromEvent(SerioEvent event) {

		return getValueFromEvent(event, "username");
	}

	public static String getSearchAccountStringFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "searchaccounts");
	}

	public static String getCardPinFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "cardpin");
	}

	public static String getNewPinEnterFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "newpinenter");
	}

	public static String getAccountPinFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "accountbypin");
	}

	public static boolean isSelectAccountByPinEvent(SerioEvent event) {
		return (getAccountPinFromEvent(event) != null);
	}

	public static String getIDNumberPinFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "idnumberpin");
	}

	public static String getNewPinConfirmFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "newpinconfirm");
	}

	public static boolean isSearchAccountsEvent(SerioEvent event) {
		return (getSearchAccountStringFromEvent(event) != null);
	}

	public static boolean isNewPinEnterEvent(SerioEvent event) {
		return (getNewPinEnterFromEvent(event) != null);
	}

	public static boolean isIDNumberPinEvent(SerioEvent event) {
		return (getIDNumberPinFromEvent(event) != null);
	}

	public static boolean isNewPinConfirmEvent(SerioEvent event) {
		return (getNewPinConfirmFromEvent(event) != null);
	}

	public static boolean isCardPinEvent(SerioEvent event) {
		return (getCardPinFromEvent(event) != null);
	}

	/**
	 * Uses the mixed-case key "CardInput", unlike the lower-case keys of the text fields. The
	 * match is case-sensitive like the others.
	 */
	public static String getCardIdFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "CardInput");
	}

	public static String getIDNumberFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "idnumber");
	}

	public static boolean isPasswordEvent(SerioEvent event) {
		return (getPasswordFromEvent(event) != null);
	}

	public static String getPasswordFromEvent(SerioEvent event) {
		return getValueFromEvent(event, "password");
	}

	/**
	 * Test the 'action' parameter of the event to see if it matches a given
	 * string
	 */
	public static boolean testAction(SerioEvent event, String action) {
		// Reads the action request parameter. A missing action gives false, and the match is exact
		// and case-sensitive, so "Cancel" does not match "cancel". A repeated action parameter
		// arrives comma-joined and matches no single action.
		final String value = event.getParam("action");

		if (value == null) {
			return false;
		}

		return value.equals(action);
	}

	public static boolean isCancelEvent(SerioEvent event) {
		return testAction(event, "cancel");
	}

	public static boolean isSelectAccountByPinListEvent(SerioEvent event) {
		return testAction(event, "acctbypinlist");
	}

	public static boolean isSelectAccountByPersonalPinEvent(SerioEvent event) {
		return testAction(event, "acctbypersonalpin");
	}

	public static boolean isPasswordAuthFailEvent(SerioEvent event) {
		return testAction(event, "passwordauthfail");
	}

	public static boolean isCardAuthFailEvent(SerioEvent event) {
		return testAction(event, "cardauthfail");
	}

	public static boolean isNoAccountsEvent(SerioEvent event) {
		return testAction(event, "noaccounts");
	}

	public static boolean isNoAccountForPinEvent(SerioEvent event) {
		return testAction(event, "noaccountforpin");
	}

	public static boolean isUserDisabledEvent(SerioEvent event) {
		return testAction(event, "userdisabled");
	}

	public static boolean isAccessDeniedEvent(SerioEvent event) {
		return testAction(event, "accessdenied");
	}

	public static boolean isIDNumberAuthFailEvent(SerioEvent event) {
		return testAction(event, "idnumberauthfail");
	}

	public static boolean isExpressReleaseEvent(SerioEvent event) {
		return testAction(event, "release");
	}

	public static boolean isUsernamePasswordEvent(SerioEvent event) {
		return testAction(event, "usernamepass");
	}

	public static boolean isCardSwipeEvent(SerioEvent event) {
		return testAction(event, "cardswipe");
	}

	public static boolean isWelecomeEvent(SerioEvent event) {
		return testAction(event, "welcome");
	}

	public static boolean isAutoReleaseEvent(SerioEvent event) {
		return testAction(event, "autorelease");
	}

	public static boolean isReleaseFailEvent(SerioEvent event) {
		return testAction(event, "releasefail");
	}

	public static boolean isExpressReleaseSuccessEvent(SerioEvent event) {
		return testAction(event, "expressreleasesuccess");
	}

	public static boolean isJobDetailsEvent(SerioEvent event) {
		return testAction(event, "jobdetails");
	}

	public static boolean isDeviceFuncsEvent(SerioEvent event) {
		return testAction(event, "device");
	}

	public static boolean isLockFailEvent(SerioEvent event) {
		return testAction(event, "lockfail");
	}

	public static boolean isManageJobs(SerioEvent event) {
		return testAction(event, "managejobs");
	}

	public static boolean isManageDoc(SerioEvent event) {
		return testAction(event, "managedoc");
	}

	public static boolean isPrintDocEvent(SerioEvent event) {
		return testAction(event, "printdoc");
	}

	public static boolean isDeleteDocEvent(SerioEvent event) {
		return testAction(event, "deletedoc");
	}

	public static boolean isDetailsEvent(SerioEvent event) {
		return testAction(event, "details");
	}

	public static boolean isNoJobsEvent(SerioEvent event) {
		return testAction(event, "nojobs");
	}

	/**
	 * Matches search, personal and shared-account choices alike; the "acctid" parameter tells them
	 * apart.
	 */
	public static boolean isSelectAccount(SerioEvent event) {
		return testAction(event, "selectacct");
	}

	/**
	 * Matches picks from createAccountResultsForm, whose links carry the chosen acctid.
	 */
	public static boolean isAccountResults(SerioEvent event) {
		return testAction(event, "acctresults");
	}

	public static boolean isCardSelfAssociationEvent(SerioEvent event) {
		return testAction(event, "cardselfassoc");
	}

	/**
	 * The match is exact, so "newpinenter" or "newpinsuccess" never count as "newpin".
	 */
	public static boolean isNewPinEvent(SerioEvent event) {
		return testAction(event, "newpin");
	}

	/**
	 * Same test as isUsernameEvent, so it is true for replies from both username forms.
	 */
	public static boolean isCardSelfAssocUsernameEvent(SerioEvent event) {
		return (getUsernameFromEvent(event) != null);
	}

	/**
	 * Same test as isPasswordEvent, so it is true for replies from both password forms.
	 */
	public static boolean isCardSelfAssocPasswordEvent(SerioEvent event) {
		return (getPasswordFromEvent(event) != null);
	}

	public static boolean isCardSelfAssocConfirmationEvent(SerioEvent event) {
		return testAction(event, "cardselfassoc-confirm");
	}

	public static boolean isNewPinSuccessEvent(SerioEvent event) {
		return testAction(event, "newpinsuccess");
	}

	public static boolean isCardSelfAssocFailEvent(SerioEvent event) {
		return testAction(event, "cardselfassoc-fail");
	}

	public static boolean isNewPinMismatchEvent(SerioEvent event) {
		return testAction(event, "newpinmismatch");
	}

	public static boolean isNewPinFailEvent(SerioEvent event) {
		return testAction(event, "newpinfail");
	}

	/**
	 * Matches the action of createNewPinFailShortForm. Because the test is exact, it does not
	 * overlap with isNewPinFailEvent's "newpinfail".
	 */
	public static boolean isNewPinFailShortEvent(SerioEvent event) {
		return testAction(event, "newpinfailshort");
	}
}
