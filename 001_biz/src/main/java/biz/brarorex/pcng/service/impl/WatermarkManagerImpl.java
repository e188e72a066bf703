/*
 * Builds a print job's watermark text and layout from the original printer's watermark attributes,
 * or from an override text, and returns them paired with any signature it computed. Placeholders
 * such as %date% or %bates% are replaced case-insensitively with job, user, counter, digest and
 * signature values. Each group of placeholders is filled only when the template names one of them.
 * The Bates counter and signing key are stored in the config manager, so every job shares them.
 * The parameters come back null when the printer is missing, when watermarking is off with no
 * override, or when the final text is blank.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.WatermarkGrayLevelEnum;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.domain.printer.WatermarkPositionEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WatermarkManager;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.util.tuple.Pair;

import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatermarkManagerImpl implements WatermarkManager {

  private final static Logger logger = LoggerFactory.getLogger(WatermarkManagerImpl.class);

  /**
   * Collaborators arrive through the setters below and are read back through the getters, so each
   * must be set before getWatermarkDetails runs.
   */
  private AccountManager _accountManager;
  private ApplicationLogManager _applicationLogManager;
  private ConfigManager _configManager;
  private CreditUtilities _creditUtilities;
  private PrinterManager _printerManager;
  private UserManager _userManager;

  @Override
  public Pair<WatermarkParams, String> getWatermarkDetails(PrintWorkflowState state, PrintEvent printEvent, String overrideText) {

    // The printer is looked up through the workflow state; without it no watermark can be
    // configured, so both halves of the result are null.
    Printer p = state.fetchOriginalPrinter(printEvent, getPrinterManager());
    if (p == null) {
      logger.error("Cannot determine watermarking details for job. Printer not found: {}", printEvent);
      return Pair.from(null, null);
    }

    WatermarkParams watermarkParams = null;
    String signature = null;

    Attributes<PrinterAttribute> pa = p.getAttributes();
    boolean enabledOnPrinter = pa.getBoolean("watermark.enabled", false);

    // An override text forces a watermark even when the printer has watermarking turned off.
    if (enabledOnPrinter || overrideText != null) {

      if (logger.isDebugEnabled()) {
        logger.debug("Determining watermark details for jobId={}", printEvent.getJobID());
      }

      // Configuration
      String text = overrideText == null
          ? pa.getString("watermark.text", "")
          : overrideText;
      String textLower = text.toLowerCase(Locale.US);  // Lower-cased copy used for placeholder detection
      int fontSize = pa.getInteger("watermark.font-size", 10);
      WatermarkGrayLevelEnum grayLevel = pa.getEnum("watermark.gray-level", WatermarkGrayLevelEnum.MEDIUM);
      WatermarkPositionEnum position = pa.getEnum("watermark.position", WatermarkPositionEnum.BOTTOM);

      // Each direction flag turns its offset negative: with the x flag set and an x override of 5,
      // overrideXmm becomes -5.
      int xSign = pa.getBoolean("watermark.position-direction-x", false) ? -1 : 1;
      int ySign = pa.getBoolean("watermark.position-direction-y", false) ? -1 : 1;

      int overrideXmm = pa.getInteger("watermark.position-overrride-x", 0) * xSign;
      int overrideYmm = pa.getInteger("watermark.position-overrride-y", 0) * ySign;
      // Zero cannot carry a sign, so a flagged zero offset becomes -1, which keeps the direction
      // visible to whatever reads WatermarkParams.
      if (overrideXmm == 0 && xSign < 0) {
        overrideXmm = -1;
      }
      if (overrideYmm == 0 && ySign < 0) {
        overrideYmm = -1;
      }

      // Watermark text substitutions
      String date = Formatter.formatStandardDateTime(printEvent.getEventTime(), Locale.ROOT);

      // Basics
      text = text.replaceAll("(?i)%date%", Matcher.quoteReplacement(date));
      // Each pattern is case-insensitive and ends with %, so %user% does not touch %user_id% or
      // similar longer placeholders; quoteReplacement keeps $ and backslash in the values literal.
      text = text.replaceAll("(?i)%user%", Matcher.quoteReplacement(printEvent.getAssociatedUser()));
      text = text.replaceAll("(?i)%document%", Matcher.quoteReplacement(printEvent.getDocumentName()));
      text = text.replaceAll("(?i)%server%", Matcher.quoteReplacement(printEvent.getServerName()));
      text = text.replaceAll("(?i)%printer%", Matcher.quoteReplacement(printEvent.getPrinterName()));
      text = text.replaceAll("(?i)%client_ip%", Matcher.quoteReplacement(printEvent.getClientIP()));
      text = text.replaceAll("(?i)%client_machine%", Matcher.quoteReplacement(printEvent.getClientMachine()));
      text = text.replaceAll("(?i)%job_id%", Matcher.quoteReplacement(printEvent.getJobID()));
      text = text.replaceAll("(?i)%copies%", Matcher.quoteReplacement(Integer.toString(printEvent.getCopies())));
      // Cost is formatted in the JVM default locale, while the date above uses the root locale.
      String cost = getCreditUtilities().formatCost(printEvent.getCost(), Locale.getDefault());
      text = text.replaceAll("(?i)%cost%", Matcher.quoteReplacement(cost));
      text = text.replaceAll("(?i)%pages%", Matcher.quoteReplacement(Integer.toString(printEvent.getTotalPages())));

      // User details
      if (StringUtils.indexOfAny(textLower, new String[] {
        "%user_id%",
        "%user_full_name%",
        "%user_email%",
        "%user_primary_card_id%",
        "%user_secondary_card_id%"}) >= 0) {

        // The user is fetched only when the template names a user placeholder, and detection uses
        // textLower, which was taken before any substitution. If the user cannot be found, those
        // placeholders stay in the text as written.
        User user = state.fetchAssociatedUser(printEvent, getUserManager());
        if (user == null) {
          logger.error("Unable to find user \"{}\" to apply watermarking details.", printEvent.getAssociatedUser());
        }
        else {
          // %user_id% and %user_primary_card_id% both take the primary card number; missing values
          // become empty strings through trimToEmpty.
          text = text.replaceAll("(?i)%user_id%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getCardNumber())));

          // Card fields
          text = text.replaceAll("(?i)%user_primary_card_id%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getCardNumber())));
          text = text.replaceAll("(?i)%user_secondary_card_id%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getCardNumber2())));

          // Name and e-mail fields
          text = text.replaceAll("(?i)%user_full_name%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getFullName())));
          text = text.replaceAll("(?i)%user_email%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getEmail())));
        }
      }

      // Signature, Digests, Bates number
      if (StringUtils.indexOfAny(textLower, new String[] {
        "%signature%",
        "%digest%",
        "%bates%",
        "%digest_md5%",
        "%sig_md5%",
        "%digest_sha1%",
        "%sig_sha1%"}) >= 0) {

        // The digest input is built once and shared by the MD5 and SHA-1 paths below.
        final String message = getDigestInputText(printEvent);
        if (logger.isDebugEnabled()) {
          logger.debug("Calculating signature for jobId={} based on message: {}", printEvent.getJobID(), message);
        }

        // Counts the signature kinds in use: MD5 (%signature% or %sig_md5%), Bates and SHA-1. The
        // result has room for only one signature, and the blocks below run Bates, then MD5, then
        // SHA-1. So with %bates% and %sig_sha1% the count is 2, a warning is logged and the SHA-1
        // value is returned.
        int distictSignatureTypes = (((textLower.contains("%signature%") || textLower.contains("%sig_md5%")) ? 1 : 0) + (textLower.contains("%bates%") ? 1 : 0) + (textLower.contains("%sig_sha1%") ? 1 : 0));
        if (distictSignatureTypes > 1) {
          String printer = printEvent.getServerName() + "\\" + printEvent.getPrinterName();
          getApplicationLogManager().logWarn(WatermarkManager.class, "WatermarkManager.more-than-one-sig-type", new String[] { printer });
        }

        // Bates number
        if (textLower.contains("%bates%")) {

          int currentBates;
          // The literal is an interned constant, so this lock is shared by every instance in the
          // JVM. Reading, incrementing and storing the counter under it keeps two jobs passing
          // through here from getting the same number.
          synchronized ("print.signature.bates-counter-last") {
            int lastBates = getConfigManager().getInteger("print.signature.bates-counter-last", 0);
            currentBates = lastBates + 1;
            getConfigManager().setInteger("print.signature.bates-counter-last", currentBates);
          }
          signature = String.valueOf(currentBates);
          // Padding only widens: 42 prints as 000042, while 1234567 stays seven digits. The
          // returned signature is the unpadded number.
          String paddedBatesSignature = StringUtils.leftPad(signature, 6, '0');
          text = text.replaceAll("(?i)%bates%", Matcher.quoteReplacement(paddedBatesSignature));

          if (logger.isDebugEnabled()) {
            logger.debug("Applied Bates stamp for jobId={}: {}", printEvent.getJobID(), signature);
          }
        }

        // digest and signature
        if (StringUtils.indexOfAny(textLower, new String[] {
          "%digest%",
          "%signature%",
          "%digest_md5",
          "%sig_md5%"}) >= 0) {
          // The digest covers only the job details; the signature below also depends on the stored
          // key.
          final String digest = Checksum.getMD5Sum(message);
          text = text.replaceAll("(?i)%digest%", Matcher.quoteReplacement(digest));
          text = text.replaceAll("(?i)%digest_md5%", Matcher.quoteReplacement(digest));

          if (logger.isDebugEnabled()) {
            logger.debug("Calculated MD5 digest for jobId={}: {}", printEvent.getJobID(), digest);
          }

          if (StringUtils.indexOfAny(textLower, new String[] {
            "%signature%",
            "%sig_md5%"}) >= 0) {

            // The signature is the MD5 of the digest string followed by the key, so changing the
            // stored key changes every later signature.
            signature = Checksum.getMD5Sum(digest + getHMACKey());
            text = text.replaceAll("(?i)%signature%", Matcher.quoteReplacement(signature));
            text = text.replaceAll("(?i)%sig_md5%", Matcher.quoteReplacement(signature));

            if (logger.isDebugEnabled()) {
              logger.debug("Calculated MD5 signature for jobId={}: {}", printEvent.getJobID(), signature);
            }
          }
        }

        if (StringUtils.indexOfAny(textLower, new String[] {
          "%digest_sha1%",
          "%sig_sha1%"}) >= 0) {

          String digest = Checksum.getSHA1Sum(message);
          text = text.replaceAll("(?i)%digest_sha1%", Matcher.quoteReplacement(digest));

          if (logger.isDebugEnabled()) {
            logger.debug("Calculated SHA-1 digest for jobId={}: {}", printEvent.getJobID(), digest);
          }

          if (textLower.contains("%sig_sha1%")) {
            // Uses the same construction as the MD5 signature, with SHA-1 over the SHA-1 digest
            // and the same key.
            signature = Checksum.getSHA1Sum(digest + getHMACKey());
            text = text.replaceAll("(?i)%sig_sha1%", Matcher.quoteReplacement(signature));

            if (logger.isDebugEnabled()) {
              logger.debug("Calculated SHA-1 signature for jobId={}: {}", printEvent.getJobID(), signature);
            }
          }
        }
      }

      // Create watermark with truncated text
      if (StringUtils.isNotBlank(text)) {
        // Text longer than 255 characters is cut to its first 255. Blank text after substitution
        // leaves the parameters null, while any signature already computed is still returned.
        watermarkParams = new WatermarkParams(StringUtils.left(text, 255), fontSize, grayLevel, position, overrideXmm, overrideYmm);
      }
    }

    return Pair.from(watermarkParams, signature);
  }

  /**
   * Joins the event time in ISO 8601 basic form, the user, server, printer, document and job ID
   * with no separators, so the digest changes if any of these values changes.
   */
  private String getDigestInputText(PrintEvent printEvent) {
    return
      Formatter.formatISO8601BasicDateTime(printEvent.getEventTime())
        + printEvent.getAssociatedUser()
        + printEvent.getServerName()
        + printEvent.getPrinterName()
        + printEvent.getDocumentName()
        + printEvent.getJobID();
  }

  /**
   * Synchronized so that two first calls on this instance cannot each create and store a different
   * key. A blank stored key is replaced by a new 10-character alphanumeric one, which is saved and
   * reused afterwards.
   */
  private synchronized String getHMACKey() {
    String key = getConfigManager().getString("print.signature.hmac-key");
    if (StringUtils.isBlank(key)) {
      key = PCRandomStringUtil.randomAlphanumeric(10);
      getConfigManager().setString("print.signature.hmac-key", key);
    }
    return key;
  }

  // --- Accessors ----------------------------------------------------------------------------- //

  public AccountManager getAccountManager() {
    return _accountManager;
  }

  /**
   * Uses plain setter injection; none of these setters check for null.
   */
  public void setAccountManager(AccountManager accountManager) {
    _accountManager = accountManager;
  }

  public ApplicationLogManager getApplicationLogManager() {
    return _applicationLogManager;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    _applicationLogManager = applicationLogManager;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public CreditUtilities getCreditUtilities() {
    return _creditUtilities;
  }

  public void setCreditUtilities(CreditUtilities creditUtilities) {
    _creditUtilities = creditUtilities;
  }

  public PrinterManager getPrinterManager() {
    return _printerManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  public UserManager getUserManager() {
    return _userManager;
  }

  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }
}
