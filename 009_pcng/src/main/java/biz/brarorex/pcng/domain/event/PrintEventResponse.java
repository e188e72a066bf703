/*
 * Immutable description of how a print event should be handled: an action plus optional hold
 * times, a redirect target, watermark settings, grayscale and duplex conversion flags and a copies
 * override. Instances come from the shared PRINT, CANCEL and ERROR constants, from getInstance, or
 * from the hold and redirect factories. The applyX functions derive a new instance with one
 * setting changed, leaving the original untouched. Every instance passes through the full private
 * constructor, which rejects a null action and, for REDIRECT, blank redirect fields.
 * toFormattedString renders a compact action string with key=value; parameters, while toString
 * gives a debug view.
 */
package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.domain.DomainException;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@DefaultAnnotation(Nonnull.class)
public final class PrintEventResponse extends ChargeableEventResponse {

    private static final Log logger = LogFactory.getLog(PrintEventResponse.class);

    public static final int DEFAULT_HOLD_TIME = 10000;
    
    public static final int DEFAULT_PRINT_RELEASE_HOLD_TIME = 5000;
    
    public static final int DEFAULT_AUTH_HOLD_TIME = 5000;
    
    /**
     * Upper bound on the hold time: createHoldInstanceWithLongHold lowers larger requests to this
     * value but does not check the long hold time against it.
     */
    public static final int MAX_HOLD_TIME_MILLIS = 80000;

    private final PrintEventActionEnum _printEventAction;

    /**
     * Hold time for HOLD responses; it is zero for the shared constants and for redirects.
     */
    private final int _holdTimeMs;
    
    /**
     * Optional second hold time for HOLD responses; toFormattedString writes it only when it is
     * greater than zero.
     */
    private final int _longHoldTimeMs;

    private final @Nullable String _redirectServerName;

    private final @Nullable String _redirectPrinterName;

    private final @Nullable String _redirectUID;

    /**
     * toFormattedString calls this without a null check, so every construction path must supply
     * one; the shorter constructors create a fresh WatermarkParams.
     */
    private final WatermarkParams _watermarkParams;

    private final boolean _convertToGrayscale;

    private final boolean _convertToDuplex;
    
    /**
     * Null means no copies change; toFormattedString emits it only when positive, while toString
     * shows any non-null value, zero included.
     */
    private final @CheckForNull Integer _changeCopies;
    
    /**
     * Shared instances with zero hold times, no redirect target, default watermark settings and
     * all conversions off; applyX calls on them return new objects and leave these constants as
     * they are.
     */
    public static final PrintEventResponse PRINT = new PrintEventResponse(PrintEventActionEnum.PRINT);

    public static final PrintEventResponse CANCEL = new PrintEventResponse(PrintEventActionEnum.CANCEL);

    public static final PrintEventResponse ERROR = new PrintEventResponse(PrintEventActionEnum.ERROR);

    private PrintEventResponse(PrintEventActionEnum action) {
        this(action, 0, 0);
    }

    /**
     * Used by the hold factories; every setting other than the two hold times takes its default.
     */
    private PrintEventResponse(PrintEventActionEnum action, int holdTimeMs, int longHoldTimeMs) {
        this(action, holdTimeMs, longHoldTimeMs, null, null, null, new WatermarkParams(), false, false, null);
    }
    
    /**
     * Used by createRedirectInstance; the full constructor then validates the names because the
     * action is REDIRECT.
     */
    private PrintEventResponse(PrintEventActionEnum action, String redirectServerName, String redirectPrinterName, String redirectUID) {
        this(action, 0, 0, redirectServerName, redirectPrinterName, redirectUID, new WatermarkParams(), false, false, null);
    }

    private PrintEventResponse(PrintEventActionEnum action, int holdTimeMs, int longHoldTimeMs,
                               @Nullable String redirectServerName,
                               @Nullable String redirectPrinterName,
                               @Nullable String redirectUID,
                               WatermarkParams watermarkParams,
                               boolean convertToGrayscale,
                               boolean convertToDuplex,
                               @Nullable Integer changeCopies) {
        // Every other constructor and every applyX function ends here, so these checks run again
        // for each derived copy.
        Preconditions.checkNotNull(action);

        // Only REDIRECT requires its target: a null, empty or whitespace-only value throws
        // IllegalArgumentException, while other actions accept whatever redirect values are
        // passed.
        if (action == PrintEventActionEnum.REDIRECT) {
            Preconditions.checkArgument(StringUtils.isNotBlank(redirectServerName),
                    "Server name was blank when attempting to redirect");
            Preconditions.checkArgument(StringUtils.isNotBlank(redirectPrinterName),
                    "Printer name was blank when attempting to redirect");
            Preconditions.checkArgument(StringUtils.isNotBlank(redirectUID),
                    "Redirect UID was blank when attempting to redirect");
        }

        _printEventAction = action;
        _redirectServerName = redirectServerName;
        _redirectPrinterName = redirectPrinterName;
        _redirectUID = redirectUID;
        _holdTimeMs = holdTimeMs;
        _longHoldTimeMs = longHoldTimeMs;
        _watermarkParams = watermarkParams;
        _convertToGrayscale = convertToGrayscale;
        _convertToDuplex = convertToDuplex;
        _changeCopies = changeCopies;
    }

    //--- applyXParam functions --------------------------------------------------------------------------------------

    public static PrintEventResponse applyRedirectUIDParam(PrintEventResponse originalResponse, String redirectUID) {
        // Copies every setting of the original and replaces only the redirect UID; for a REDIRECT
        // response the constructor check still applies, so passing an empty string throws
        // IllegalArgumentException.
        return new PrintEventResponse(
                originalResponse.getPrintEventAction(),
                originalResponse.getHoldTimeMs(),
                originalResponse.getLongHoldTimeMs(),
                originalResponse.getRedirectServerName(),
                originalResponse.getRedirectPrinterName(),
                redirectUID,  // The param update
                originalResponse.getWatermarkParams(),
                originalResponse.isConvertToGrayscale(),
                originalResponse.isConvertToDuplex(),
                originalResponse.getChangeCopies());
    }

    /**
     * Same copy pattern, with the watermark settings swapped for the given ones.
     */
    public static PrintEventResponse applyWatermarkParams(PrintEventResponse originalResponse,
                                                          WatermarkParams watermarkParams) {
        return new PrintEventResponse(
                originalResponse.getPrintEventAction(),
                originalResponse.getHoldTimeMs(),
                originalResponse.getLongHoldTimeMs(),
                originalResponse.getRedirectServerName(),
                originalResponse.getRedirectPrinterName(),
                originalResponse.getRedirectUID(),
                watermarkParams,  // The param update
                originalResponse.isConvertToGrayscale(),
                originalResponse.isConvertToDuplex(),
                originalResponse.getChangeCopies());
    }

    /**
     * The duplex flag can only be set to true this way; all other settings are copied unchanged.
     */
    public static PrintEventResponse applyConvertToDuplexParam(PrintEventResponse originalResponse) {
        return new PrintEventResponse(
                originalResponse.getPrintEventAction(),
                originalResponse.getHoldTimeMs(),
                originalResponse.getLongHoldTimeMs(),
                originalResponse.getRedirectServerName(),
                originalResponse.getRedirectPrinterName(),
                originalResponse.getRedirectUID(),
                originalResponse.getWatermarkParams(),
                originalResponse.isConvertToGrayscale(),
                true,   // The param update
                originalResponse.getChangeCopies());
    }

    public static PrintEventResponse applyConvertToGrayscaleParam(PrintEventResponse originalResponse) {
        return new PrintEventResponse(
                originalResponse.getPrintEventAction(),
                originalResponse.getHoldTimeMs(),
                originalResponse.getLongHoldTimeMs(),
                originalResponse.getRedirectServerName(),
                originalResponse.getRedirectPrinterName(),
                originalResponse.getRedirectUID(),
                originalResponse.getWatermarkParams(),
                true,   // The param update
                originalResponse.isConvertToDuplex(),
                originalResponse.getChangeCopies());
    }
    
    /**
     * Boxing makes the copies override non-null; toFormattedString skips values of zero or below,
     * so newCopies 0 is stored but not rendered.
     */
    public static PrintEventResponse applyChangeCopiesParam(PrintEventResponse originalResponse, int newCopies) {
        return new PrintEventResponse(
                originalResponse.getPrintEventAction(),
                originalResponse.getHoldTimeMs(),
                originalResponse.getLongHoldTimeMs(),
                originalResponse.getRedirectServerName(),
                originalResponse.getRedirectPrinterName(),
                originalResponse.getRedirectUID(),
                originalResponse.getWatermarkParams(),
                originalResponse.isConvertToGrayscale(),
                originalResponse.isConvertToDuplex(),
                Integer.valueOf(newCopies));
    }
    
    //--- createXInstance functions ----------------------------------------------------------------------------------

    public static PrintEventResponse createHoldInstanceWithLongHold(int holdTimeMillis, int longHoldTimeMillis) {
        // Only the upper end is clamped: 120000 becomes 80000, logged at debug level, while 5000
        // passes unchanged; the long hold time is used exactly as given.
        if (holdTimeMillis > MAX_HOLD_TIME_MILLIS) {
            if (logger.isDebugEnabled()) {
                logger.debug("Print provider hold time exceeding maximum. Changing from: " + holdTimeMillis +
                        " to " + MAX_HOLD_TIME_MILLIS + " ms.");
            }
            holdTimeMillis = MAX_HOLD_TIME_MILLIS;
        }
        return new PrintEventResponse(PrintEventActionEnum.HOLD, holdTimeMillis, longHoldTimeMillis);
    }

    public static PrintEventResponse createHoldInstance(int holdTimeMillis) {
        return createHoldInstanceWithLongHold(holdTimeMillis, 0);
    }

    /**
     * The names are stored exactly as passed; nothing here normalises them.
     */
    public static PrintEventResponse createRedirectInstance(String unnormalisedServerName, 
                                                            String unnormalisedPrinterName, String redirectUID) {
        return new PrintEventResponse(PrintEventActionEnum.REDIRECT, unnormalisedServerName, 
                unnormalisedPrinterName, redirectUID);
    }

    /**
     * Returns a shared constant for PRINT or CANCEL. Any other action, ERROR and null included,
     * throws DomainException; HOLD and REDIRECT come from their factories and ERROR from its
     * constant.
     */
    public static PrintEventResponse getInstance(PrintEventActionEnum action) {
        if (action == PrintEventActionEnum.PRINT) {
            return PRINT;
        }
        else if (action == PrintEventActionEnum.CANCEL) {
            return CANCEL;
        }
        throw new DomainException("print response created using an invalid method (require additional information");
    }

    public PrintEventActionEnum getPrintEventAction() {
        return _printEventAction;
    }

    public int getHoldTimeMs() {
        return _holdTimeMs;
    }

    public int getLongHoldTimeMs() {
        return _longHoldTimeMs;
    }

    /**
     * Null unless a redirect target was supplied, as with the shared constants and hold responses.
     */
    public String getRedirectServerName() {
        return _redirectServerName;
    }

    public String getRedirectPrinterName() {
        return _redirectPrinterName;
    }

    public String getRedirectUID() {
        return _redirectUID;
    }

    public WatermarkParams getWatermarkParams() {
        return _watermarkParams;
    }

    public boolean isConvertToGrayscale() {
        return _convertToGrayscale;
    }

    public boolean isConvertToDuplex() {
        return _convertToDuplex;
    }

    public @CheckForNull Integer getChangeCopies() {
        return _changeCopies;
    }
    
    
    /**
     * Builds one key=value; pair from the value's toString, so ("server", "srv1") gives
     * server=srv1;. A null value or one with empty text yields an empty string, which makes absent
     * parameters vanish from the output.
     */
    public static String getAsString(String key, Object val) {
        String ret="";
        if (val!= null && val.toString().length()>0) ret=key+"="+val+";";
            
        return ret;
    }
    
    /**
     * HOLD gives the name followed directly by the hold time. PRINT and REDIRECT give the name
     * plus a space and the concatenated parameters when any exist. Any other action gives just the
     * name.
     */
    public String toFormattedString() {
        String ret ="";
        PrintEventActionEnum action = _printEventAction;
        if (_printEventAction==null) action=PrintEventActionEnum.PRINT;
        
        if (action==PrintEventActionEnum.HOLD) {
            StringBuilder sb = new StringBuilder();

            sb.append(action.getName());
            // No separator follows the name: hold 5000 with long hold 20000 yields the name then
            // 5000:20000, and with long hold 0 just the name then 5000.
            sb.append(Integer.toString(getHoldTimeMs()));
            if (getLongHoldTimeMs() > 0) {
                sb.append(':').append(Integer.toString(getLongHoldTimeMs()));
            }

            ret = sb.toString();
        }
        else if (action==PrintEventActionEnum.PRINT || action==PrintEventActionEnum.REDIRECT) {
            
            ret = action.getName();
            StringBuilder params = new StringBuilder();
            
            
            // Parameters are appended in a fixed order: server, printer, redirect-uid, the
            // watermark's own formatted text, then convert-duplex=1, convert-grayscale=1 and
            // change-copies. Each absent one adds nothing.
            params.append(getAsString("server", getRedirectServerName()));
            params.append(getAsString("printer", getRedirectPrinterName()));
            params.append(getAsString("redirect-uid", getRedirectUID()));
            params.append(_watermarkParams.toFormattedString());
            if (isConvertToDuplex()) params.append(getAsString("convert-duplex","1"));
            if (isConvertToGrayscale()) params.append(getAsString("convert-grayscale","1"));
            Integer changeCopies = getChangeCopies();
            if (changeCopies!=null && changeCopies>0)params.append(getAsString("change-copies",changeCopies));

            
            // When every piece above is empty, the bare name is returned with no trailing space.
            if (params.length() > 0)
            {
                // The char takes part in string concatenation, so this appends a space and then
                // the parameters, giving for example the name followed by " server=s;printer=p;".
                ret+=' '+params.toString();

                
            }
        }
        else ret=action.getName();
        
        return ret;
    }
    
    @Override
    public String toString() {
        // Fields are added only where they apply: the hold time only for HOLD and never the long
        // hold time, redirect fields only for REDIRECT, flags only when true, and the copies count
        // only when non-null.
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this).append("action", _printEventAction);
        
        if (_printEventAction == PrintEventActionEnum.HOLD) {
            tsb.append("holdMillis", _holdTimeMs);
        }
        else if (_printEventAction == PrintEventActionEnum.REDIRECT) {
            tsb.append("redirServer", _redirectServerName);
            tsb.append("redirPrinter", _redirectPrinterName);
            tsb.append("redirUID", _redirectUID);
        }
        
        if (_convertToDuplex) {
            tsb.append("convertToDuplex", _convertToDuplex);
        }

        if (_convertToGrayscale) {
            tsb.append("convertToGrayscale", _convertToGrayscale);
        }        

        if (_changeCopies != null) {
            tsb.append("changeCopies", _changeCopies);
        }                

        return tsb.toString();
    }
}
