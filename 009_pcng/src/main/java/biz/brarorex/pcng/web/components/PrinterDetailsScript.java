/*
 * Lets an administrator view, enable and edit a printer's JavaScript print script, which is kept
 * in the printer's attributes under "script.*" keys. On a render that is not a rewind,
 * pageBeginRender loads the enabled flag and the body from a freshly fetched copy of the printer,
 * unless the page already holds error messages, and marks the line of any stored error. formSubmit
 * handles cancel, checks the edit right and a printer-id mismatch, and then, with scripting
 * enabled, compiles and runs the script in a Rhino context to confirm it defines at least one hook
 * function before saving. The remaining getters turn the stored error attributes and message keys
 * into display text.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.scripting.StandardRhinoContextFactory;
import biz.brarorex.pcng.scripting.print.PrintHookPoints;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrintScriptPreview;
import biz.brarorex.pcng.web.pages.PrinterDetails;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class PrinterDetailsScript extends BaseComponent implements
		PageRenderListener {

	private static final Log logger = LogFactory
			.getLog(PrinterDetailsScript.class);

	public abstract boolean isScriptEnabled();

	public abstract void setScriptEnabled(boolean enabled);

	public abstract String getScriptBody();

	public abstract void setScriptBody(String scriptBody);

	public abstract Printer getPrinter();

	public abstract void setDisplayedPrinterId(long printerId);

	public abstract long getDisplayedPrinterId();

	public abstract String getSelectedButton();

	public abstract void setLastErrorLine(Integer lineNumber);

	public abstract ApplicationLogManager getApplicationLogManager();

	public abstract PrinterManager getPrinterManager();

	public void pageBeginRender(PageEvent event) {
		// During a rewind the posted form values are being bound, so loading from the database
		// here would overwrite what the user submitted.
		if (!event.getRequestCycle().isRewinding()) {
			// Recording the id at render time lets formSubmit detect that getPrinter() has since
			// come to refer to a different printer.
			setDisplayedPrinterId(getPrinter().getId());
			// The attributes read below come from this fetched copy, not from the object returned
			// by getPrinter().
			Printer p = getPrinterManager().getPrinterById(
					getDisplayedPrinterId());

			// Only set these props from db if no errors have been entered
			// into the page by a rewind attempt from a submit action
			if (getPaperCutPage().getErrorMessages().size() == 0) {
				setScriptEnabled(p.getAttributes().getBoolean("script.enabled", false));
	
				String scriptBody = p.getAttributes().getLongString("script.body", "");
	
				// A missing key also yields "" here, so a printer that never had a script starts
				// from the template that defines an empty printJobHook.
				if (StringUtils.isBlank(scriptBody)) {
					scriptBody = getDefaultScriptBody();
				}
	
				setScriptBody(scriptBody);
			}
			// Highlight the error line unless the error is in the common script
			String scriptErrorDesc = p.getAttributes().getString("script.error-desc", "");
			if (StringUtils.isNotBlank(scriptErrorDesc) && !isErrorInCommonScript(scriptErrorDesc)) {
				setLastErrorLine(parseLineNumberFromErrorMessage(scriptErrorDesc));
			}
		}
	}

	public String getScriptDisabledReason() {
		return getPrinter().getAttributes().getString("script.disabled-reason",
				"");
	}

	public int getScriptErrorCount() {
		return getPrinter().getAttributes().getInteger("script.error-count",
				0);
	}

	public String getScriptErrorDesc() {
		String scriptErrorDesc = getPrinter().getAttributes().getString(
				"script.error-desc", "");
		return scriptErrorDesc;
	}

	/**
	 * The stored value is milliseconds since the epoch; 0 or a missing key gives an empty string
	 * rather than a 1970 date.
	 */
	public String getScriptErrorTime() {
		Long errorTime = getPrinter().getAttributes().getLong("script.error-time",
				0L);
		if (errorTime <= 0L) {
			return "";
		}
		Date d = new Date(errorTime);
		return formatDateTime(d);
	}

	public void formSubmit(IRequestCycle cycle) {
		// Cancel leaves without saving and comes before the rights check, so it works for users
		// who cannot edit printers.
		if ("CANCEL".equals(getSelectedButton())) {
			PrinterDetails page = (PrinterDetails) cycle
					.getPage("PrinterDetails");
			page.editPrinter(getDisplayedPrinterId(), 0);
			return;
		}

		AccessRightList rights = getPaperCutPage().getPaperCutVisit()
				.getAccessRights();
		if (!rights.hasAccessRight(AccessRight.CanEditPrinters)) {
			getPaperCutPage().addWarningMessage(
					ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}

		// Save to DB
		if (getDisplayedPrinterId() != getPrinter().getId()) { // It is
																// possible to
																// accidentally
																// have edited
																// another
																// printer
																// whilst this
																// page is
																// open
																// (multiple
																// browser
																// windows) -
																// this catches
																// that
			String displayedName = "(unknown)";
			// The displayed printer may no longer exist, in which case the warning and the message
			// use "(unknown)".
			Printer p = getPrinterManager().getPrinterById(
					getDisplayedPrinterId());
			if (p != null) {
				displayedName = p.getDisplayableName(getLocale());
			}

			logger.warn("Unable to save printer '" + displayedName + "' (Id: "
					+ getDisplayedPrinterId() + ") when also editing '"
					+ getPrinter().getDisplayableName(getLocale()) + "' (Id: "
					+ getPrinter().getId() + ").");

			getPaperCutPage().addErrorMessage(
					getPaperCutPage().getConcurrentEditWarning(displayedName));

			// Returns to the list page the details page was opened from, or to "PrinterList" when
			// this component sits on another page.
			String parentListPage = "PrinterList";
			if (getPage() instanceof PrinterDetails) {
				parentListPage = ((PrinterDetails) getPage())
						.getParentListPage();
			}

			cycle.activate(parentListPage);
			return;
		}

		// The default body is also written back to the property so the redisplayed form shows what
		// was actually validated and saved.
		String scriptBody = getScriptBody();
		if (StringUtils.isBlank(scriptBody)) {
			scriptBody = getDefaultScriptBody();
			setScriptBody(scriptBody);
		}

		// attr is the live attribute set of getPrinter(); nothing below persists until savePrinter
		// at the end.
		Attributes attr = getPrinter().getAttributes();
		if (isScriptEnabled()) {

			// The context entered here is exited in the finally block on every path, including the
			// early returns inside the try.
			StandardRhinoContextFactory cxFactory = new StandardRhinoContextFactory(5000L);
			Context cx = cxFactory.enterContext();
			cx.setOptimizationLevel(-1); // Run in interpreted mode

			try {
				// Rhino reports errors with this source name and a line counted from 1, in the
				// form "(printer-script#7)", which parseLineNumberFromErrorMessage reads back.
				Script script = cx.compileString(scriptBody, "printer-script", 1,
						null);

				// Compile common functions script
				File commonScriptFile = new File(ServerConfig.getInstance().getServerHome(), "custom/print-script-common.js");
				// The common file is only compiled, under its own name, so its syntax errors
				// surface with that name; it is not executed into the scope below.
				if (commonScriptFile.exists()) {
					cx.compileString(FileUtils.readFileToString(commonScriptFile), "custom/print-script-common.js",
							1, null);
				}

				// A fresh scope per submit means nothing defined by an earlier validation can
				// satisfy the hook check.
				ScriptableObject scope = cx.initStandardObjects();

				// Execute script and add functions to the global object
				script.exec(cx, scope);

				EnumSet<PrintHookPoints> validHooks = EnumSet
						.noneOf(PrintHookPoints.class);

				// A hook counts only if the scope holds a Function under its method name; a
				// variable of that name holding a number or string does not.
				for (PrintHookPoints hookPoint : PrintHookPoints.values()) {
					Object funcObj = scope.get(hookPoint.getMethodName(),
							scope);
					if ((funcObj != Scriptable.NOT_FOUND)
							&& (funcObj instanceof Function)) {
						validHooks.add(hookPoint);
					}
				}

				if (validHooks.size() == 0) {
					getPaperCutPage().addErrorMessage(
							getMessage("error-no-print-hooks"));
					resetPrinterErrors();
					setLastErrorLine(0);
					return;
				}
			} catch (Exception e) {
				// This catch receives syntax errors, errors thrown while the top-level code runs,
				// and I/O errors from reading the common file.
				if (logger.isDebugEnabled()) {
					logger.debug("Error compiling printer script. Error: "
							+ e.getMessage() + " Script: " + scriptBody);
				}

				// This clears the in-memory error fields only; the printer is not saved on this
				// path. It must come before setLastErrorLine, which it would set back to null.
				resetPrinterErrors();
				if (isCommonScriptException(e)) {
					getPaperCutPage().addErrorMessage(
							format("error-validating-common-script", e.getMessage()));
					getPaperCutPage()
							.addErrorMessage(
									format("error-common-script-location",
											ServerConfig.getInstance().getServerHome() + "custom/print-script-common.js"));
					setLastErrorLine(0);
				} else {
					getPaperCutPage().addErrorMessage(
							format("error-validating-script", e.getMessage()));
					setLastErrorLine(parseLineNumberFromErrorMessage(e
							.getMessage()));
				}
				return;
			} finally {
				// Make sure the context is exited
				Context.exit();
			}

			// Reached only after validation found at least one hook function.
			attr.setLongString("script.body", scriptBody, 1000);
			attr.setInteger("script.compat-version", 1);
			attr.setBoolean("script.enabled", true);

			// Records in the application log which user changed which printer's script.
			getApplicationLogManager().logInfo(
					getClass(),
					"PrinterDetailsScript.admin-modified-print-script",
					new String[] {
							getPaperCutPage().getPaperCutVisit().getUserName(),
							getPrinter().getDisplayableName(getLocale()) });

			// A successful save clears earlier runtime error data so stale errors stop showing for
			// the new script.
			resetPrinterErrors();
		} else {
			// Disabling skips validation and leaves the stored body as it was; only the flag
			// changes.
			attr.setBoolean("script.enabled", false);
		}

		getPrinterManager().savePrinter(getPrinter());

		setPageStatusMessage(Messages
				.getString(getClass(), getPage().getLocale(), "save-success",
						new String[0]));
	}

	/**
	 * Returns true only for Rhino exceptions whose source name contains the common script path; an
	 * I/O error reading that file gets the generic message.
	 */
	private boolean isCommonScriptException(Exception e) {
		if (!(e instanceof RhinoException)) {
			return false;
		}

		RhinoException rhinoE = (RhinoException) e;
		return StringUtils.isNotBlank(rhinoE.sourceName()) && isErrorInCommonScript(rhinoE.sourceName());
	}

	public String getScriptRuntimeErrorMessage() {
		return format("script-runtime-error",
				Integer.valueOf(getScriptErrorCount()));
	}

	public String getCommonScriptRuntimeErrorMessage() {
		return format("common-script-runtime-error",
				parseLineNumberFromErrorMessage(getScriptErrorDesc()));
	}

	/**
	 * A substring test, so it matches both a bare source name and a full error text that mentions
	 * the file.
	 */
	public boolean isErrorInCommonScript(String error) {
		return error.contains("custom/print-script-common.js");
	}

	/**
	 * URLEncoder produces form encoding, which turns spaces into '+', so each '+' becomes %20
	 * because a mailto link would show a literal plus; the catches never fire in practice since
	 * UTF-8 is always supported.
	 */
	public String getShareScriptMessage() {
		String supportEmail = ApplicationInfo.getInstance().getSupportEmail();
		StringBuilder emailLink = new StringBuilder();
		emailLink.append("<a href=\"mailto:");
		emailLink.append(supportEmail);
		emailLink.append("?subject=");
		try {
			emailLink.append(URLEncoder.encode(getMessage("share-script-email-subject"), "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException ex) {
		}
		emailLink.append("&body=");
		try {
			emailLink.append(URLEncoder.encode(getMessage("share-script-email-body"), "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException ex) {
		}
		emailLink.append("\">");
		emailLink.append(supportEmail);
		emailLink.append("</a>");
		return format("share-script-message", emailLink.toString());
	}

	public String getManualPrinterScriptLink() {
		StringBuilder url = new StringBuilder();
		// The manual page name is appended directly to the locale-specific base URL.
		url.append(ApplicationInfo.getInstance().getSupportManualURL(getPage().getLocale()));
		url.append("ch-script.html");
		return url.toString();
	}

	/**
	 * The template uses CRLF line endings and contains nothing but comments and an empty
	 * printJobHook function.
	 */
	private String getDefaultScriptBody() {
		StringBuilder script = new StringBuilder();
		script.append("//").append("\r\n");
		script.append(
				"// Customize your print process with Print Scripting.  You don't have to be a")
				.append("\r\n");
		script.append(
				"// programmer to use Print Scripting.  Use one of the many pre-written recipes")
				.append("\r\n");
		script.append(
				"// already written for you, or write your own in JavaScript using snippets and")
				.append("\r\n");
		script.append("// reference documentation.").append("\r\n");
		script.append("//").append("\r\n");
		script.append("function printJobHook(inputs, actions) {").append("\r\n");
		script.append("  // your script here").append("\r\n");
		script.append("}").append("\r\n");
		return script.toString();
	}

	/**
	 * Clears only the in-memory attributes and the highlighted line; nothing is saved here.
	 */
	private void resetPrinterErrors() {
		Attributes attributes = getPrinter().getAttributes();
		attributes.remove("script.disabled-reason");
		attributes.remove("script.error-count");
		attributes.remove("script.error-desc");
		attributes.remove("script.error-time");
		setLastErrorLine(null);
	}

	/**
	 * For "missing ; (printer-script#7)" this returns 7; the first "#digits" wins, and no match, a
	 * null message or a number too large for an int all give null.
	 */
	private Integer parseLineNumberFromErrorMessage(String errorMessage) {
		try {
			Pattern p = Pattern.compile("#(\\d+)");
			Matcher m = p.matcher(errorMessage);

			if (!m.find()) {
				return null;
			}

			return Integer.parseInt(m.group(1));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Delegates to the preview page, which builds the popup JavaScript for the recipe URL and
	 * title.
	 */
	public String getPreviewScriptOnClickJS(String recipeURL, String title) {
		IRequestCycle cycle = getPage().getRequestCycle();
		PrintScriptPreview page = (PrintScriptPreview) cycle
				.getPage("PrintScriptPreview");

		return page.getPopupJavaScriptForPage(recipeURL, title);
	}
}
