package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.domain.DomainException;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The response data that can be returned to the system from a print event.
 *
 */
public final class PrintEventResponse extends ChargeableEventResponse {

  private static final Logger logger = LoggerFactory.getLogger(PrintEventResponse.class);

  /** Represents the default period of time to hold a job for. */
  public static final int DEFAULT_HOLD_TIME = 10000;
  /** Represents the default period of time to hold a job for when used as part of the Print Release system. */
  public static final int DEFAULT_PRINT_RELEASE_HOLD_TIME = 5000;
  /** Represents the default period of time to hold a job for when used as part of the Pre-Auth system. */
  public static final int DEFAULT_AUTH_HOLD_TIME = 5000;
  
  /**
   * All fields are final. The apply methods and applyPerturbation return copies instead of
   * mutating, so the shared PRINT, CANCEL and ERROR instances are never altered.
   */
  private final PrintEventActionEnum _printEventAction;
  private final int _holdTimeMs;
  private final int _longHoldTimeMs;
  @Nullable
  private final RedirectData _redirectData;
  @Nullable
  private final String _redirectUID;
  private final WatermarkParams _watermarkParams;
  private final boolean _convertToGrayscale;
  private final boolean _convertToDuplex;
  @Nullable
  private final Integer _changeCopies;

  /** Represents the print action used when printing successfully. */
  public static final PrintEventResponse PRINT = new PrintEventResponse(PrintEventActionEnum.PRINT);
  /** Represents the print action used when cancelling a print job. */
  public static final PrintEventResponse CANCEL = new PrintEventResponse(PrintEventActionEnum.CANCEL);
  /** Represents the print action used when indicating an error has occurred. */
  public static final PrintEventResponse ERROR = new PrintEventResponse(PrintEventActionEnum.ERROR);

  /**
   * Main constructor for a print event response. Both hold times are zero.
   *
   * @param action
   *          the non-null print action to be performed on the job.
   */
  private PrintEventResponse(final PrintEventActionEnum action) {
    // Used to create the PRINT, CANCEL and ERROR responses.
    this(action, 0, 0);
  }

  /**
   * Constructor for a {@link biz.brarorex.pcng.domain.event.PrintEventActionEnum#HOLD print hold}.
   * @param action
   *          the non-null print action to be performed on the job.
   * @param holdTimeMs
   *          the hold time for the job.
   * @param longHoldTimeMs
   *          the long hold time for the job.
   */
  private PrintEventResponse(final PrintEventActionEnum action, final int holdTimeMs, final int longHoldTimeMs) {
    this(action, holdTimeMs, longHoldTimeMs, null, null, new WatermarkParams(), false, false, null);
  }

  /**
   * Constructor for a {@link biz.brarorex.pcng.domain.event.PrintEventActionEnum#REDIRECT redirect}.
   *
   * @param action
   *          the print action to be performed on the job. On a redirect this should always be REDIRECT.
   * @param redirectData
   *          the non-null redirect data as destination print queue etc.
   * @param redirectUID
   *          the non-blank redirect uid
   */
  private PrintEventResponse(final PrintEventActionEnum action, final RedirectData redirectData, final String redirectUID) {
    this(action, 0, 0, redirectData, redirectUID, new WatermarkParams(), false, false, null);
  }

  /**
   * Fully qualified constructor.
   * It also checks that the action is not null and that a REDIRECT action has the required redirect data and
   * redirect UID.
   */
  private PrintEventResponse(final PrintEventActionEnum action, final int holdTimeMs, final int longHoldTimeMs,
      @Nullable final RedirectData redirectData, @Nullable final String redirectUID, final WatermarkParams watermarkParams,
      final boolean convertToGrayscale, final boolean convertToDuplex, @Nullable final Integer changeCopies) {
    super();

    // A null action fails here with NullPointerException before any field is set.
    Preconditions.checkNotNull(action);
      
    // Only REDIRECT requires redirect data and a non-blank UID. Other actions accept null for
    // both, and watermarkParams is stored without any check.
    if (action == PrintEventActionEnum.REDIRECT) {
      Preconditions.checkArgument(redirectData != null, "RedirectData was null when attempting to redirect");
      Preconditions.checkArgument(StringUtils.isNotBlank(redirectUID),
          "Redirect UID was blank when attempting to redirect");
    }
    
    _printEventAction = action;
    _redirectData = redirectData;
    _redirectUID = redirectUID;
    _holdTimeMs = holdTimeMs;
    _longHoldTimeMs = longHoldTimeMs;
    _watermarkParams = watermarkParams;
    _convertToGrayscale = convertToGrayscale;
    _convertToDuplex = convertToDuplex;
    _changeCopies = changeCopies;
  }
  
  /**
   * Sets the redirect UID param into the print response. If there is already a redirect UID set in the response then
   * it is overwritten with the new value passed in to this method.
   *
   * @param originalResponse
   *          the original response.
   * @return
   *          a new {@link PrintEventResponse} with the UID param set.
   */
  public static PrintEventResponse applyRedirectUIDParam(final PrintEventResponse originalResponse, final String redirectUID) {
    // Every copy method passes all nine fields through the full constructor. A new field must be
    // added to each of them and to applyPerturbation, or copies will reset it. The REDIRECT checks
    // run again, so a blank UID on a REDIRECT response throws IllegalArgumentException.
    return new PrintEventResponse(originalResponse.getPrintEventAction(),
        originalResponse.getHoldTimeMs(),
        originalResponse.getLongHoldTimeMs(),
        originalResponse.getRedirectData(),
        redirectUID, originalResponse.getWatermarkParams(),
        originalResponse.isConvertToGrayscale(),
        originalResponse.isConvertToDuplex(),
        originalResponse.getChangeCopies());
  }

  /**
   * Sets the watermark param into the printer. If there is already a watermark param set in the response then it is
   * overwritten with the new value passed in to this method.
   *
   * @param originalResponse
   *          the original response.
   * @return
   *          a new {@link PrintEventResponse} with the watermark param set.
   */
  public static PrintEventResponse applyWatermarkParams(final PrintEventResponse originalResponse,
      final WatermarkParams watermarkParams) {
    // Replaces the watermark as a whole. Callers must not pass null, because toFormattedString
    // calls into the watermark for PRINT and REDIRECT.
    return new PrintEventResponse(originalResponse.getPrintEventAction(),
        originalResponse.getHoldTimeMs(),
        originalResponse.getLongHoldTimeMs(),
        originalResponse.getRedirectData(),
        originalResponse.getRedirectUID(),
        watermarkParams,
        originalResponse.isConvertToGrayscale(),
        originalResponse.isConvertToDuplex(),
        originalResponse.getChangeCopies());
  }

  /**
   * Sets the "Convert To Duplex" param into the printer. This applies if you want to perform a
   * {@link PrintEventActionEnum#REDIRECT redirection} to a device that doesn't support duplex printing so that the
   * job is converted to duplex first before redirecting to the target device.
   *
   * @param originalResponse
   *          the original response.
   * @return
   *          a new {@link PrintEventResponse} with the non-default print response convertToDuplex attribute
   *          set.
   */
  public static PrintEventResponse applyConvertToDuplexParam(final PrintEventResponse originalResponse) {
    // Only sets the flag. toFormattedString writes it as convert-duplex=1; and only for PRINT and
    // REDIRECT.
    return new PrintEventResponse(originalResponse.getPrintEventAction(),
        originalResponse.getHoldTimeMs(),
        originalResponse.getLongHoldTimeMs(),
        originalResponse.getRedirectData(),
        originalResponse.getRedirectUID(),
        originalResponse.getWatermarkParams(),
        originalResponse.isConvertToGrayscale(),
        true,
        originalResponse.getChangeCopies());
  }

  /**
   * Sets the "Convert To Grayscale" param into the printer. This applies if you want to perform a
   * {@link PrintEventActionEnum#REDIRECT redirection} to a device that doesn't support color printing so that the
   * job is converted to grayscale first before redirecting to the target device.
   *
   * @param originalResponse
   *          the original response.
   * @return
   *          a new {@link PrintEventResponse} with the non-default print response _convertToGrayscale attribute
   *          set.
   */
  public static PrintEventResponse applyConvertToGrayscaleParam(final PrintEventResponse originalResponse) {
    // Only sets the flag. toFormattedString writes it as convert-grayscale=1; and only for PRINT
    // and REDIRECT.
    return new PrintEventResponse(originalResponse.getPrintEventAction(),
        originalResponse.getHoldTimeMs(),
        originalResponse.getLongHoldTimeMs(),
        originalResponse.getRedirectData(),
        originalResponse.getRedirectUID(),
        originalResponse.getWatermarkParams(),
        true,
        originalResponse.isConvertToDuplex(),
        originalResponse.getChangeCopies());
  }
  
   /**
    * The number of copies to print can be changed by setting this attribute.
    *
    * @param originalResponse
    *          the original response.
    * @param newCopies
    *          the new number of copies to print in the response.
    * @return
    *           a new {@link PrintEventResponse} with the non-default print response _changeCopies attribute
    *           set.
    */
  public static PrintEventResponse applyChangeCopiesParam(final PrintEventResponse originalResponse, final int newCopies) {
    // Any int is stored. toFormattedString emits change-copies only for values above zero, so 0 or
    // a negative count leaves the job's own copies in effect.
    return new PrintEventResponse(originalResponse.getPrintEventAction(),
        originalResponse.getHoldTimeMs(),
        originalResponse.getLongHoldTimeMs(),
        originalResponse.getRedirectData(),
        originalResponse.getRedirectUID(),
        originalResponse.getWatermarkParams(),
        originalResponse.isConvertToGrayscale(),
        originalResponse.isConvertToDuplex(),
        newCopies);
  }
  
  
  /**
   * Public method for setting hold times in server hold scripts.  New hold period 
   * will be inclusive of the maxPerturbFactor percentage relative to the current hold(s).
   * (Only applies if hold times are already set prior to this method being called.)  
   * The new hold times will also be the same for a given event ID.
   * @param eventID is used as a seed so the perturbation is the same for all applications of applyPerturbation()
   * @param maxPerturbFactor e.g. an input of 0.6 will mean hold times are within 60% of the current hold(s)
   * @return a new instance that is identical in all respects except for adjusted hold times
   */
  public PrintEventResponse applyPerturbation(String eventID, double maxPerturbFactor) {

    // The same eventID always yields the same perturbation, and both holds scale by the same
    // factor. Example: factor 0.6 and hash % 100 = 75 give (75 - 50) / 50 * 0.6 = 0.3, so 10000 ms
    // becomes 13000 ms; hash % 100 = 0 gives -0.6 and 4000 ms.
    int holdMillis = getHoldTimeMs();
    int longHoldMillis = getLongHoldTimeMs();
    //calculate a repeatable non-negative number based on eventID
    int hash = eventID.hashCode() & Integer.MAX_VALUE;  
    // A factor of zero or below leaves both times unchanged but still returns a new instance.
    if (maxPerturbFactor > 0){
      //calculate new periods 
      double perturb = (hash % 100 - 50.0) / 50.0 * maxPerturbFactor;
      // A zero time means no hold and stays zero. The cast truncates toward zero, and the result
      // is not re-capped at MaxHoldTime.
      if (holdMillis > 0) {
        holdMillis = (int)( holdMillis * (1 + perturb) ); 
      }
      if (longHoldMillis > 0) {
        longHoldMillis = (int)( longHoldMillis * (1 + perturb) ); 
      }
    }
    return new PrintEventResponse(
        this.getPrintEventAction(),
        holdMillis,
        longHoldMillis,
        this.getRedirectData(),
        this.getRedirectUID(),
        this.getWatermarkParams(),
        this.isConvertToGrayscale(),
        this.isConvertToDuplex(),
        this.getChangeCopies());  
  }
  
  /**
   * Creates an "HOLD" instance (without any redirect parameters).
   * This instance also denotes a long hold time to be used while the print job is being paused during processing. 
   * The way in which the long hold time is implemented will depend on the printer integration.
   * The hold time is capped at {@link MaxHoldTime#millis()}.
   *
   * @param holdTimeMillis
   *          the hold time in milliseconds.
   * @param longHoldTimeMillis
   *          the hold time in milliseconds, after the first hold is complete (only relevant in some integration types)
   * @return a new instance with the hold time set.
   */
  public static PrintEventResponse createHoldInstanceWithLongHold(final int holdTimeMillis, final int longHoldTimeMillis) {
    // Only the first hold is capped; the long hold and negative values pass through unchanged. The
    // cap is read at call time, so a later setSeconds does not affect instances already created.
    // Example: with the default cap, 120000 becomes 80000.
    int newHoldTimeMillis = holdTimeMillis;

    int maxHoldTimeMillis = MaxHoldTime.millis();
    if (holdTimeMillis > maxHoldTimeMillis) {
      logger.debug("Print provider hold time exceeding maximum. Changing from: {} to {} ms.",
          holdTimeMillis, maxHoldTimeMillis);
      newHoldTimeMillis = maxHoldTimeMillis;
    }
    return new PrintEventResponse(PrintEventActionEnum.HOLD, newHoldTimeMillis, longHoldTimeMillis);
  }
  
  /**
   * Creates an "HOLD" instance (without any redirect parameters).
   * Holds the print job for the specified period of time.
   *
   * @param holdTimeMillis
   *          the hold time in milliseconds.
   * @return a new instance with the hold time set.
   */
  public static PrintEventResponse createHoldInstance(final int holdTimeMillis) {
    return createHoldInstanceWithLongHold(holdTimeMillis, 0);
  }
  

  /**
   * Creates a new "REDIRECT" action without hold time.
   *
   * @return Returns a new PrintEventResponse set with the REDIRECT action.
   */
  public static PrintEventResponse createRedirectInstance(final RedirectData redirectData, final String redirectUID) {
    return new PrintEventResponse(
        PrintEventActionEnum.REDIRECT,
        redirectData, 
        redirectUID);
  }
  
  /**
   * Gets an response instance representing the provided action. This implementation only supports the
   * creation of {@link PrintEventActionEnum#PRINT} or {@link PrintEventActionEnum#CANCEL} action responses.
   * If a REDIRECT or HOLD response needs to be created, use the
   * {@link #createRedirectInstance(RedirectData, String)} or {@link #createHoldInstance(int)} methods that take more
   * parameters.
   *
   * @param action
   *          the action that the Print Response is to represent.
   * @return
   *          the instance.
   */
  public static PrintEventResponse getInstance(final PrintEventActionEnum action) {
    // Returns the shared singletons. HOLD, REDIRECT, DENIED, ERROR and null all throw
    // DomainException; an ERROR response comes from the ERROR constant instead.
    if (action == PrintEventActionEnum.PRINT) {
      return PRINT;
    } else if (action == PrintEventActionEnum.CANCEL) {
      return CANCEL;
    } else {
      throw new DomainException("print response created using an invalid method (require additional information");
    }
  }
  
  /**
   * Gets an instance of the Print Action to execute on the print event.
   *
   * @return
   *          the action to perform.
   */
  public PrintEventActionEnum getPrintEventAction() {
    return _printEventAction;
  }
  
  /**
   * Returns the time period that the print job will be held for in ms. This is only used when printing a HOLD action.
   *
   * @return
   *          the hold time period in ms.
   */
  public int getHoldTimeMs() {
    return _holdTimeMs;
  }

  /**
   * Returns the long hold time in ms, applied after the first hold is complete.
   */
  public int getLongHoldTimeMs()  {
    return _longHoldTimeMs;
  }
  
  /**
   * Returns the data associated with the redirection. This is only used when printing a REDIRECT action.
   *
   * @return
   *          is not null when performing a REDIRECT. Otherwise null.
   */
  @Nullable
  public RedirectData getRedirectData() {
    return _redirectData;
  }

  /**
   * Returns the redirect UID. This is only used when printing a REDIRECT action.
   *
   * @return
   *          the value to set the redirect uid param to. Returns null if not performing a REDIRECT.
   */
  @Nullable
  public String getRedirectUID() {
    return _redirectUID;
  }
  
  /**
   * This method will return the params set for the watermark.
   *
   *  @return The WatermarkParams object.
   */
  public WatermarkParams getWatermarkParams() {
    return _watermarkParams;
  }

  /**
   * This method will be true if the convert job to grayscale flag was set during the print action.
   *
   * @return
   *          true if the job is to be converted to grayscale.
   */
  public boolean isConvertToGrayscale() {
    return _convertToGrayscale;
  }

  /**
   * This method will be true if the convert job to duplex was set during the print action.
   *
   * @return
   *          true if the job is to be converted to duplex.
   */
  public boolean isConvertToDuplex() {
    return _convertToDuplex;
  }

  /**
   * Gets the number copies to print if a non-default value has been set. If < 1 then uses the existing number of copies.
   *
   * @return
   *           the number of copies, or null to use the job copies.
   */
  @Nullable
  public Integer getChangeCopies() {
    return _changeCopies;
  }
  
  /** Utility method for creating form string of (specifically) redirection parameters */
  public static String getAsString(String key, Object val) {
    // Yields an empty string when the value is null or prints as empty, so absent params add
    // nothing. Example: ("printer", "P1") gives printer=P1; including the trailing semicolon.
    String ret = "";
    if (val != null && !val.toString().isEmpty()) {
      ret = key + "=" + val + ";";
    }
    return ret;
  }
  
  /**
   * Formats the action and all the relevant parameters of this response into a single string.
   * @return formatted string
   */
  public String toFormattedString() {
    // A null action is formatted as PRINT.
    PrintEventActionEnum action = _printEventAction;
    if (_printEventAction == null) {
      action = PrintEventActionEnum.PRINT;
    }
    String ret;
    // HOLD has no space between name and time: 10000 ms gives HOLD10000, and a long hold of 30000
    // adds :30000. Redirect and conversion params are never written for HOLD.
    if (action == PrintEventActionEnum.HOLD) {
      StringBuilder sb = new StringBuilder();
      sb.append(action.getName()).append(getHoldTimeMs());
      if (getLongHoldTimeMs() > 0) {
        sb.append(':').append(getLongHoldTimeMs());
      }
      ret = sb.toString(); 
    } else if (action == PrintEventActionEnum.PRINT || action == PrintEventActionEnum.REDIRECT) {
      // PRINT and REDIRECT share one format: the name, then a space and semicolon-terminated
      // key=value pairs, e.g. REDIRECT server=s1;printer=p1;redirect-uid=u1;
      ret = action.getName();
      StringBuilder params = new StringBuilder();
      
      if (_redirectData != null) {
        params.append(getAsString("server", _redirectData.getRedirectServerName()));
        params.append(getAsString("printer", _redirectData.getRedirectPrinterName()));
        // getType never returns null, so an unset type formats as Queue with only server and
        // printer.
        switch (_redirectData.getType()) {
          case Queue:
            // no additional params
            break;
          case Raw:
          case IPP:
          case IPPS:
            // Host and port are checked here, not when RedirectData is built, so an incomplete
            // Raw, IPP or IPPS target fails only when the response is formatted.
            if (_redirectData.getHost() != null && _redirectData.getPort() != null) {
              params.append(getAsString("redirect-type", _redirectData.getType().getApiValue()));
              params.append(getAsString("redirect-host", _redirectData.getHost()));
              params.append(getAsString("redirect-port", _redirectData.getPort()));
              // note that the path may also be null
              if (_redirectData.getPath() != null) {
                params.append(getAsString("redirect-path", _redirectData.getPath()));
              }
            } else {
              throw new IllegalStateException("Raw/IPP/IPPS redirection missing host or port");
            }
            break;
          default:
            // Fail fast on redirect types that are not implemented.
            throw new NotImplementedException("Unimplemented redirect type: " + _redirectData.getType());
        }
      }
      
      params.append(getAsString("redirect-uid", getRedirectUID()));
      params.append(_watermarkParams.toFormattedString());
      if (isConvertToDuplex()) {
        params.append(getAsString("convert-duplex", "1"));
      }
      if (isConvertToGrayscale()) {
        params.append(getAsString("convert-grayscale", "1"));
      }
      Integer changeCopies = getChangeCopies();
      if (changeCopies != null && changeCopies > 0) {
        params.append(getAsString("change-copies", changeCopies));
      }
      
      // The space is added only when some param exists, so a plain PRINT formats as PRINT alone.
      if (!params.isEmpty()) {
        ret = ret +  " " + params.toString();
      }
    } else {
      // CANCEL, DENIED and ERROR output the bare name; any hold, redirect or conversion data is
      // ignored.
      ret = action.getName();          
    }
    return ret;
  }
  
  @Override
  public String toString() {
    // This is for logging, not the formatted protocol string. The long hold time and watermark are
    // never included, and the hold time appears only for HOLD.
    ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this)
        .append("action", _printEventAction);
    if (_printEventAction == PrintEventActionEnum.HOLD) {
      tsb.append("holdMillis", _holdTimeMs);
    }
    if (_redirectData != null) {
      tsb.append(" " + _redirectData); // _redirectData has its own toString()
    }
    if (_redirectUID != null) {
      tsb.append("redirectUID", _redirectUID);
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

  /**
   * The maximum amount of time that any print event can be held for by a PrintProvider. This
   * is 80 seconds by default and can be raised but never lowered below that.
   *
   */
  public static class MaxHoldTime {

    public static final int DEFAULT_MILLIS = 80000;

    /**
     * Static, so one value applies to every hold created afterwards.
     */
    private static int VAL_MILLIS = DEFAULT_MILLIS;


    /** Returns the maximum amount of time that any print event can be held for by a PrintProvider. */
    public static int millis() {
      return VAL_MILLIS;
    }

    /**
     * Returns the maximum amount of time that any print event can be held for by a PrintProvider. Returned in seconds.
     * @see #millis()
     */
    public static int seconds() {
      return millis() / 1000;
    }

    /** Configure the upper hold time limit. Never goes below default 80s. */
    public static void setSeconds(int seconds) {
      // Example: setSeconds(60) keeps 80000, and setSeconds(120) gives 120000. seconds * 1000 is
      // int arithmetic, so inputs above 2,147,483 wrap around before the floor is applied.
      VAL_MILLIS = Math.max(seconds * 1000, DEFAULT_MILLIS);
    }
  }
}
