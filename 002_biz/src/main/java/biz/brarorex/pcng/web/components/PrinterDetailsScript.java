/*
 * Loads, checks and saves the script stored in a printer's or external device's attributes. On
 * each non-rewind render it reloads the printer by id and fills the enabled flag and body, unless
 * the page already shows errors. It also marks the line of the last stored error and, for external
 * devices, reads the saved hook list to warn about hooks the device setup cannot honour. On submit
 * it checks cancel, access rights, concurrent editing and the feature switch, then compiles the
 * body and any common script file with Rhino. It runs the body in a fresh scope, records which
 * hook functions it defines and refuses to save if there are none. Otherwise it writes the body,
 * flags and a JSON hook list into the attributes, clears stored errors and saves the printer. The
 * displayed printer id, set at render and compared at submit, is the state that ties the two
 * phases together.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.scripting.StandardRhinoContextFactory;
import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceScriptCompiler;
import biz.brarorex.pcng.scripting.print.PrintHookPoints;
import biz.brarorex.pcng.scripting.print.PrintScriptCompiler;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrintScriptPreview;
import biz.brarorex.pcng.web.pages.PrinterDetails;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract property accessors are implemented by the framework; implementing
 * PageRenderListener makes pageBeginRender run before each render of the page.
 */
public abstract class PrinterDetailsScript extends BaseComponent implements PageRenderListener
{
    private static final Logger logger = LoggerFactory.getLogger( PrinterDetailsScript.class );
    /**
     * Field name of the JSON object kept in the "script.data" attribute; the writer and the reader
     * of that attribute both use this constant, so they must agree on it.
     */
    private static final String HOOKS_IN_USE_KEY = "hooksInUse";

    public abstract boolean isScriptEnabled();
    public abstract void setScriptEnabled( boolean value );

    public abstract String getScriptBody();
    public abstract void setScriptBody( String value );

    public abstract Printer getPrinter();
    /**
     * Set on each non-rewind render and compared with the current printer's id at submit, so a
     * form rendered for one printer cannot be saved onto another.
     */
    public abstract void setDisplayedPrinterId( long id );
    public abstract long getDisplayedPrinterId();
    public abstract String getSelectedButton();

    public abstract String getDeviceJobLogErrorDesc();
    public abstract void setDeviceJobLogErrorDesc( String errorDesc );

    public abstract String getDeviceGuestLoginWarnDesc();
    public abstract void setDeviceGuestLoginWarnDesc( String warnDesc );

    public abstract void setLastErrorLine( Integer lastErrorLine );

    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract PrinterManager getPrinterManager();

    @Override
    public void pageBeginRender( PageEvent event ) {
        // During a rewind the posted form is being decoded, so loading stored values here would
        // overwrite what the user submitted.
        if ( !event.getRequestCycle().isRewinding() ) {
            //make sure to get the latest copy of the printer record
            //and keep track of what PrinterId this page is working on
            setDisplayedPrinterId( getPrinter().getId() );

            // The record is fetched again from the manager by id, so the body and errors shown
            // come from the stored record rather than an older in-memory copy.
            Printer p = getPrinterManager().getPrinterById( getDisplayedPrinterId() );
            Attributes<PrinterAttribute> attributes = p.getAttributes();

            // Only set the script body from attributes if no errors are detected.
            // If errors are detected then we need to preserve and display the existing
            // script body in the case of failed validation
            if ( getPaperCutPage().getErrorMessages().size() == 0 ) {
                // The global switch wins over the stored flag: with the feature off, the checkbox
                // renders unchecked even when "script.enabled" is true.
                setScriptEnabled( attributes.getBoolean( "script.enabled", false ) && isFeatureEnabled());
                String scriptBody = attributes.getLongString( "script.body", "" );
                if ( StringUtils.isBlank( scriptBody ) ) {
                    scriptBody = getDefaultScriptBody();
                }
                setScriptBody( scriptBody );
            }

            // A stored error only gets a marked line when its text does not mention the common
            // script path, because a line number there would point into the common file rather
            // than the editor.
            String scriptErrorDesc = attributes.getString( "script.error-desc", "" );
            if ( StringUtils.isNotBlank( scriptErrorDesc ) && !isErrorInCommonScript( scriptErrorDesc ) ) {
                setLastErrorLine( parseLineNumberFromErrorMessage( scriptErrorDesc ) );
            }

            String scriptData = attributes.getString( "script.data", "" );

            // Hook warnings apply only to external devices, and only once a successful submit has
            // stored hook metadata; an empty string skips the check.
            if ( getPrinter().isExternalDevice() && !StringUtils.isEmpty( scriptData ) ) {
                checkForUnsupportedDeviceHooks( scriptData );
            }
        }
    }

    /**
     * Each check only sets a message, never clears one. A job log hook on a device type without
     * support sets an error description, and a login hook on a device with an auto-login username
     * sets a warning.
     */
    private void checkForUnsupportedDeviceHooks( String scriptData ) {
        boolean deviceJobLogHookInUse = isScriptingHookInUse( scriptData, DeviceHookPoints.DeviceJobLogHook.getMethodName() );
        if ( deviceJobLogHookInUse && !isSupportDeviceJobLogHook() ) {
            setDeviceJobLogErrorDesc( format( "hook-not-supported", DeviceHookPoints.DeviceJobLogHook ) );
        }

        boolean deviceLoginHookInUse = isScriptingHookInUse( scriptData, DeviceHookPoints.DeviceLoginHook.getMethodName() );
        if ( deviceLoginHookInUse && !isSupportDeviceLoginHook() ) {
            setDeviceGuestLoginWarnDesc( format( "hook-warning-with-guest-login", DeviceHookPoints.DeviceLoginHook ) );
        }
    }

    /**
     * Save the metadata as JSON in a Persistent Attribute.
     *
     * @param hooksInUse - All hooks implemented in the latest script.
     * @return the JSON formatted metadata, or an empty string if it could not be written.
     */
    private String convertScriptDataToJsonEncodedString( Set<String> hooksInUse ) {
        // On success this yields an object with one field, the hook names as an array; on failure
        // the empty string is stored, which the render check treats as no metadata.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> jsonData = new HashMap<>();
            jsonData.put( HOOKS_IN_USE_KEY, hooksInUse );

            return objectMapper.writeValueAsString( jsonData );
        } catch ( IOException e ) {
            logger.error( "Unable to save script data", e );
            return "";
        }
    }

    /**
     * Decodes the JSON metadata and checks whether the given hook is listed as in use.
     * If the data cannot be decoded, the hook is assumed not to be in use.
     */
    private boolean isScriptingHookInUse( String scriptData, String hook ) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            JsonNode json = objectMapper.readTree( scriptData );
            // Any failure, such as text that is not JSON or a missing hooks field that leaves
            // nothing to test, falls into the catch and counts as not in use.
            Set<String> hooksInUse = objectMapper.convertValue( json.get( HOOKS_IN_USE_KEY ), new TypeReference<Set<String>>() {} );

            return hooksInUse.contains( hook );
        } catch ( Exception e ) {
            logger.error( "Unable to determine if the hook \"{}\" is in use. Assume not enabled", hook, e );
            return false;
        }
    }

    /**
     * @return true if this device type supports the device job log hook, otherwise false.
     */
    private boolean isSupportDeviceJobLogHook() {
        // The type is looked up by the printer's device type name, and support comes from that
        // type's own flag.
        ExtDeviceType deviceType = ExtDeviceTypes.getType( getPrinter().getDeviceType().getName() );
        return deviceType.supportsJobLogHook();
    }

    /**
     * The device login hook is considered supported unless an auto-login username is set
     * in the attribute "ext-device.auth.auto-login-username".
     *
     * @return true if no auto-login username is configured, otherwise false.
     */
    private boolean isSupportDeviceLoginHook() {
        Optional<String> autoLoginUsername = getPrinter().getAttributes().getString( "ext-device.auth.auto-login-username" );
        return !autoLoginUsername.isPresent();
    }

    public String getScriptDisabledReason() {
        return getPrinter().getAttributes().getString( "script.disabled-reason", "" );
    }

    public int getScriptErrorCount() {
        return getPrinter().getAttributes().getInteger( "script.error-count", 0 );
    }

    public String getScriptErrorDesc() {
        return getPrinter().getAttributes().getString( "script.error-desc", "" );
    }

    /**
     * The attribute holds epoch milliseconds; the default 0 or any negative value returns "" so no
     * time is shown.
     */
    public String getScriptErrorTime() {
        Long l = getPrinter().getAttributes().getLong( "script.error-time", 0L );
        if ( l <= 0 ) {
            return "";
        }

        Date d = new Date( l );
        return formatDateTime( d );
    }

    /**
     * The checks run in a fixed order, and each one that fails returns before savePrinter, leaving
     * the stored record untouched.
     */
    public void formSubmit( IRequestCycle cycle ) {
        if ( "CANCEL".equals( getSelectedButton() ) ) {
            // Cancel skips the access and validation checks entirely and returns to the summary
            // tab of the displayed printer.
            PrinterDetails printerPage = ( PrinterDetails ) cycle.getPage( "PrinterDetails" );
            printerPage.editPrinter( getDisplayedPrinterId(), PrinterDetails.Tab.SUMMARY );
            return;
        }

        // check that the user is allowed to save the scripting
        AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        if ( !rights.hasAccessRight( AccessRight.CanEditPrinters ) ) {
            getPaperCutPage().addWarningMessage( ErrorAccessDenied.getGeneralAccessDeniedMsg( cycle ) );
            return;
        }

        // A mismatch means the form was rendered for a different printer than the one now loaded,
        // so the save is refused and the user is sent back to a list page.
        if ( getDisplayedPrinterId() != getPrinter().getId() ) {
            Printer p = getPrinterManager().getPrinterById( getDisplayedPrinterId() );
            String displayedName = ( p == null ) ? "(unknown)" : p.getLocalizedDisplayName( getLocale() );
            logger.warn( "Unable to save printer '" + displayedName + "' (Id: " + getDisplayedPrinterId() + ") " +
                    "when also editing '" + getPrinter().getLocalizedDisplayName( getLocale() ) + "' (Id: " + getPrinter().getId() + ")." );

            getPaperCutPage().addErrorMessage( getPaperCutPage().getConcurrentEditWarning( displayedName ) );

            // Returns to whichever list page opened the details page, or to the general printer
            // list if the component is on another page.
            if ( getPage() instanceof PrinterDetails ) {
                String parentListPage = ( ( PrinterDetails ) getPage() ).getParentListPage();
                cycle.activate( parentListPage );
            } else {
                cycle.activate( "PrinterList" );
            }

            return;
        }

        // A submitted enabled flag while the feature is off is refused with only a log entry and
        // no user message.
        if ( isScriptEnabled() && !isFeatureEnabled()) {
            logger.warn( "Attempt to enable scripting when feature is disabled." );
            return;
        }

        // Fall back to the default script when the body is blank
        if ( StringUtils.isBlank( getScriptBody() ) ) {
            setScriptBody( getDefaultScriptBody() );
        }

        Attributes attr = getPrinter().getAttributes();
        // Filled only when compiling and running succeed; it stays empty and is not written when
        // scripting is disabled.
        Set<String> hooksInUse = new HashSet<>();
        if ( isScriptEnabled() ) {
            // compile script as first safety check - ensure it is OK before we save it
            StandardRhinoContextFactory cxFactory = new StandardRhinoContextFactory( 5000 );
            // enterContext binds the context to this thread and must be paired with Context.exit,
            // which the finally block does on every path.
            Context cx = cxFactory.enterContext();
            // Level -1 makes Rhino interpret the script instead of generating bytecode.
            cx.setOptimizationLevel( -1 );
            try {
                // The source name and starting line of 1 end up in Rhino error messages, so a
                // reported "#n" matches line n in the editor.
                Script script = cx.compileString( getScriptBody(), ScriptUtils.getScriptSourceName( getPrinter() ), 1, null );

                // Also compile the common script if it exists
                File commonScriptFile = new File( getCommonScriptPathway() );
                // The common script is only compiled, not run, so its syntax is checked but its
                // functions are never in the scope searched for hooks; its source name is the path
                // that isCommonScriptException looks for.
                if ( commonScriptFile.exists() ) {
                    cx.compileString( FileUtils.readFileToString( commonScriptFile, Charsets.UTF_8.name() ), getCommonScriptPathway(), 1, null );
                }

                if ( getPrinter().isExternalDevice() ) {
                    ScriptableObject scope = SecurityConfig.DEVICE_SCRIPT_ALLOW_UNSAFE_CODE
                            ? cx.initStandardObjects() // unrestricted, e.g. Java access allowed
                            : cx.initSafeStandardObjects(); // sandboxed standard objects

                    // Running the top level defines the script's functions in the scope; a runtime
                    // error in top-level statements also fails validation here.
                    script.exec( cx, scope );

                    // This checks the implemented hooks in the current scope
                    for ( DeviceHookPoints hookPoint : DeviceHookPoints.values() ) {
                        Object funcObj = scope.get( hookPoint.getMethodName(), scope );
                        if ( funcObj != Scriptable.NOT_FOUND ) {
                            // Only real functions count: a variable with a hook's name holding any
                            // other value is ignored.
                            if ( funcObj instanceof Function ) {
                                hooksInUse.add( hookPoint.getMethodName() );
                            }
                        }
                    }
                } else {
                    ScriptableObject scope = SecurityConfig.PRINT_SCRIPT_ALLOW_UNSAFE_CODE
                            ? cx.initStandardObjects() // unrestricted, e.g. Java access allowed
                            : cx.initSafeStandardObjects(); // sandboxed standard objects

                    script.exec( cx, scope );

                    // This checks the implemented hooks in the current scope
                    for ( PrintHookPoints hookPoint : PrintHookPoints.values() ) {
                        Object funcObj = scope.get( hookPoint.getMethodName(), scope );
                        if ( funcObj != Scriptable.NOT_FOUND ) {
                            if ( funcObj instanceof Function ) {
                                hooksInUse.add( hookPoint.getMethodName() );
                            }
                        }
                    }
                }

                // If an implemented hook isn't found in the script, block the saving of the script.
                if ( hooksInUse.isEmpty() ) {
                    getPaperCutPage().addErrorMessage( format( "error-no-hooks", getPrinter().isExternalDevice()
                            ? DeviceHookPoints.DeviceLoginHook.getMethodName()
                            : PrintHookPoints.PrintJobHook.getMethodName() ) );
                    // Stored errors are removed from the in-memory record so they are not shown
                    // beside this new message; savePrinter is not reached on this path.
                    resetPrinterErrors();
                    // 0 instead of null: there is no specific line to mark
                    setLastErrorLine( 0 );
                    return;
                }
            } catch ( Exception e ) {
                // The guard avoids building a string that includes the whole script body unless
                // debug logging is on.
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Error compiling printer script. Error: " + e.getMessage() + " Script: " + getScriptBody() );
                }

                // Errors are told apart by source name. Non-Rhino exceptions, such as a failed
                // read of the common script file, are reported as errors in this printer's script.
                // This must come before setLastErrorLine, because resetPrinterErrors sets the line
                // back to null.
                resetPrinterErrors();
                // For example, a syntax error inside the common file carries the common path as
                // its source name, so the common-script messages are shown and no editor line is
                // marked.
                if ( isCommonScriptException( e ) ) {
                    getPaperCutPage().addErrorMessage( format( "error-validating-common-script", e.getMessage() ) );
                    getPaperCutPage().addErrorMessage( format( "error-common-script-location", getCommonScriptPathway() ) );
                    // 0 instead of null: the error is not on a line of this printer's script
                    setLastErrorLine( 0 );
                } else {
                    getPaperCutPage().addErrorMessage( format( "error-validating-script", e.getMessage() ) );
                    setLastErrorLine( parseLineNumberFromErrorMessage( e.getMessage() ) );
                }

                return;
            } finally {
                // Runs after both early returns in the try and the catch as well as after success,
                // keeping the enter/exit pairing on this thread.
                Context.exit();
            }

            // Persist script and metadata
            attr.setLongString( "script.body", getScriptBody(), 1000 );
            attr.setInteger( "script.compat-version", 1 );
            attr.setBoolean( "script.enabled", true );
            attr.setString( "script.data", convertScriptDataToJsonEncodedString( hooksInUse ) );

            // Audit entry recording which user changed which printer's script.
            getApplicationLogManager().logInfo( getClass(), "PrinterDetailsScript.admin-modified-print-script",
                    new String[]{ getPaperCutPage().getPaperCutVisit().getUserName(),
                            getPrinter().getLocalizedDisplayName( getLocale() ) } );

            // Errors from earlier runs refer to the replaced script, so they are removed and the
            // marked line cleared.
            resetPrinterErrors();
        } else {
            // Disabling changes only the flag; body and hook data stay stored, so re-enabling
            // later shows the old body again.
            attr.setBoolean( "script.enabled", false );
        }

        getPrinterManager().savePrinter( getPrinter() );
        setPageStatusMessage( Messages.getString( getClass(), getPage().getLocale(), "save-success" ) );
    }

    /**
     * Determines if the error occured in the common-script
     * by inspecting the RhinoException 'sourceName'
     */
    private boolean isCommonScriptException( Exception e ) {
        // Non-Rhino exceptions, such as a failed file read, return false and are reported against
        // the printer's own script.
        if ( !( e instanceof RhinoException ) ) {
            return false;
        }
        RhinoException rhinoE = ( RhinoException ) e;
        return ( StringUtils.isNotBlank( rhinoE.sourceName() ) && isErrorInCommonScript( rhinoE.sourceName() ) );
    }

    /**
     * This one path serves as the file read at submit, the source name given to Rhino and the
     * substring searched for in stored error texts.
     */
    private String getCommonScriptPathway() {
        boolean isExternalDevice = getPrinter().isExternalDevice();
        return isExternalDevice
                ? DeviceScriptCompiler.DEVICE_SCRIPT_COMMON_PATH
                : PrintScriptCompiler.PRINT_SCRIPT_COMMON_PATH;
    }

    public String getScriptRuntimeErrorMessage() {
        return format( "script-runtime-error", getScriptErrorCount() );
    }

    public String getCommonScriptRuntimeErrorMessage() {
        // The line may be null when the description holds no "#digits" part; it is passed to the
        // message as is.
        return format( "common-script-runtime-error", parseLineNumberFromErrorMessage( getScriptErrorDesc() ) );
    }

    public boolean isErrorInCommonScript( String error ) {
        // Plain substring test; a null argument would throw, so callers pass defaults of "" or
        // non-blank values.
        return error.contains( getCommonScriptPathway() );
    }

    public String getScriptingToolTipMessage() {
        String messageKey = getPrinter().isExternalDevice() ? "device-scripting-tooltip" : "print-scripting-tooltip";
        return getMessage( messageKey );
    }

    public String getScriptingManualPage() {
        return getPrinter().isExternalDevice() ? "common/script-device" : "common/script";
    }

    /**
     * Builds a mailto link to the support address with an encoded subject and body, then places it
     * into the share message.
     */
    public String getShareScriptMessage() {
        String supportEmail = ApplicationInfo.getInstance().getSupportEmail();
        StringBuilder emailLink = new StringBuilder();
        emailLink.append( "<a href=\"mailto:" );
        emailLink.append( supportEmail );
        emailLink.append( "?subject=" );
        try {
            // URLEncoder uses form encoding, where a space becomes "+", but in a mailto URI "+"
            // stays literal, so it is replaced with "%20"; for example, "Share my script" becomes
            // "Share%20my%20script".
            emailLink.append( URLEncoder.encode( getMessage( "share-script-email-subject" ), "UTF-8" ).replace( "+", "%20" ) );
        } catch ( UnsupportedEncodingException e ) {
        }
        emailLink.append( "&body=" );
        try {
            emailLink.append( URLEncoder.encode( getMessage( "share-script-email-body" ), "UTF-8" ).replace( "+", "%20" ) );
        } catch ( UnsupportedEncodingException e ) {
        }
        emailLink.append( "\">" );
        emailLink.append( supportEmail );
        emailLink.append( "</a>" );
        return format( "share-script-message", emailLink.toString() );
    }

    /**
     * The template ends in an empty function named after the primary hook, so submitting it
     * unchanged passes the check that at least one hook is defined.
     */
    private String getDefaultScriptBody() {
        final boolean isExternalDevice = getPrinter().isExternalDevice();
        // External devices (MFD) default to the device login hook, printers to the print job hook
        final String primaryHook = isExternalDevice ? DeviceHookPoints.DeviceLoginHook.getMethodName() : PrintHookPoints.PrintJobHook.getMethodName();
        final String valueProp = isExternalDevice
                ? "Use Device Scripting to implement copy, scan, and fax policies at the MFD. "
                : "Use Print Scripting to implement policies to change your users print behaviour. ";
        final String referenceToOtherScripting = isExternalDevice
                ? "To implement Printing policies, try out our Print Scripting."
                : "To implement copy, scan and faxing policies at the MFD, try out our Device Scripting.";


        // The three placeholders are filled in order: value statement, pointer to the other
        // scripting kind, then the hook function name.
        return String.format( ""
                        + "//\r\n"
                        + "// %s \r\n"
                        + "// You don't have to be a programmer as there are many pre-written recipes available for you to use. \r\n"
                        + "// But if you're confident, you can write your own scripts in JavasScript using snippets \r\n"
                        + "// and the reference documentation.\r\n"
                        + "// %s \n"
                        + "//\r\n"
                        + "function %s(inputs, actions) {\r\n"
                        + "  // your script here\r\n"
                        + "}\r\n"
                , valueProp, referenceToOtherScripting, primaryHook  );


    }

    /**
     * Removes all four error attributes from the in-memory printer and clears the marked line; the
     * removal is stored only if the printer is saved later.
     */
    private void resetPrinterErrors() {
        Attributes a = getPrinter().getAttributes();
        a.remove( "script.disabled-reason" );
        a.remove( "script.error-count" );
        a.remove( "script.error-desc" );
        a.remove( "script.error-time" );
        setLastErrorLine( null );
    }

    private Integer parseLineNumberFromErrorMessage( String errorMessage ) {
        try {
            // Takes the first "#" followed by digits; for example "missing ; (x#12)" gives 12. Too
            // many digits to fit an int, or a null message, end in the catch and give null.
            Pattern p = Pattern.compile( "#(\\d+)" );
            Matcher m = p.matcher( errorMessage );
            if ( !m.find() ) {
                return null;
            }

            return Integer.parseInt( m.group( 1 ) );
        } catch ( Exception e ) {
            return null;
        }
    }

    public String getPreviewScriptOnClickJS( String recipeURL, String title ) {
        IRequestCycle cycle = getPage().getRequestCycle();
        // Fetches the preview page from the current request cycle and returns that page's popup
        // JavaScript for the given recipe URL and title.
        PrintScriptPreview page = ( PrintScriptPreview ) cycle.getPage( "PrintScriptPreview" );
        return page.getPopupJavaScriptForPage( recipeURL, title );
    }

    public boolean isFeatureEnabled() {
        // The same global setting gates both render and submit.
        return SecurityConfig.PRINT_AND_DEVICE_SCRIPT_ENABLED;
    }

    public String getWarningFeatureDisabled() {
        // The message is formatted with the name of the configuration key that controls the
        // feature.
        return format( "print-scripting-disabled", "security.print-and-device.script.enabled" );
    }
}
