/*
 * Builds the watermark for a print job from its printer's attributes. It finds the printer the job
 * was sent to, and if watermarking is on there or override text is given, it fills the %token%
 * placeholders in the text with job, user, date and cost values. Tokens that ask for a digest,
 * signature or Bates number cause an MD5 or SHA-1 digest of job details to be computed, a keyed
 * hash to be made with a key kept in configuration, or a configuration-stored counter to be
 * incremented. The result pairs the layout parameters with the last signature or Bates value
 * produced, and the collaborating managers come in through setters.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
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
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.tuple.Pair;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WatermarkManagerImpl implements WatermarkManager {
    /**
     * Logs under the interface's category, not this implementation class.
     */
    private static final Log logger = LogFactory.getLog(WatermarkManager.class);

    /**
     * Configuration key under which the signing key is stored; this constant string is also the
     * lock object in getHMACKey.
     */
    private static final String KEY_HMAC_KEY         = "print.signature.hmac-key";
    /**
     * Configuration key for the last Bates number issued; this constant string is also the lock
     * that serialises the read-increment-write.
     */
    private static final String KEY_BATES_COUNTER    = "print.signature.bates-counter-last";

    private AccountManager _accountManager;
    private ApplicationLogManager _applicationLogManager;
    private ConfigManager _configManager;
    private CreditUtilities _creditUtilities;
    private PrinterManager _printerManager;
    private UserManager _userManager;

    /**
     * Returns (params, signature). Both are null when the printer is not found, or when
     * watermarking is off and no override is given. Params are null when the final text is blank,
     * but the signature may still be set, for example after the Bates counter has already
     * advanced. Override text applies even when the printer has watermarking disabled.
     */
    public Pair<WatermarkParams, String> getWatermarkDetails(
            PrintWorkflowState state, final PrintEvent printEvent, String overrideText) {
        // Resolves the printer the job was originally sent to, through the workflow state.
        Printer p = state.getOriginalPrinterFromDB(printEvent, this.getPrinterManager());
        if (p == null) {
            logger.error("Cannot determine watermarking details for job. Printer not found: " + printEvent);
            return Pair.from(null, null);
        }

        WatermarkParams watermarkParams = null;
        String signature = null;

        Attributes pa = p.getAttributes();
        boolean enabledOnPrinter = pa.getBoolean("watermark.enabled", false);
        if (enabledOnPrinter || overrideText != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Determining watermark details for jobId=" + printEvent.getJobID());
            }
            
            // An empty but non-null override still replaces the configured text and ends up blank,
            // so no params are produced.
            String text = (overrideText == null)?
                    pa.getString("watermark.text", "") : // get the configured watermark text
                    overrideText;                        // get overridden watermark text
            // Token detection below runs on this lowercase copy of the text before any
            // substitution, so the flags only reflect placeholders the text itself contains.
            // Locale.US keeps the lowercasing independent of the server locale.
            final String textLower = text.toLowerCase(Locale.US);
            int fontSize = pa.getInteger("watermark.font-size", 10);
            final WatermarkGrayLevelEnum grayLevel = (WatermarkGrayLevelEnum) pa.getEnum("watermark.gray-level", WatermarkGrayLevelEnum.MEDIUM);
            final WatermarkPositionEnum position = (WatermarkPositionEnum) pa.getEnum("watermark.position", WatermarkPositionEnum.BOTTOM);
            // Each direction flag flips the sign of its offset; for example, offset-x 5 with
            // direction-x true gives -5.
            int xSign = (pa.getBoolean("watermark.position-direction-x", false))? -1 : 1;
            int ySign = (pa.getBoolean("watermark.position-direction-y", false))? -1 : 1;
            int xOverride = pa.getInteger("watermark.position-overrride-x", 0) * xSign;
            int yOverride = pa.getInteger("watermark.position-overrride-y", 0) * ySign;
            // A zero offset times -1 is still 0, so -1 is used to keep the negative direction
            // visible to consumers of WatermarkParams.
            if ((xOverride == 0) && (xSign < 0)) { // flag a negative direction even when the offset is zero
                xOverride = -1;
            }
            if ((yOverride == 0) && (ySign < 0)) { // flag a negative direction even when the offset is zero
                yOverride = -1;
            }
            // The event time is formatted in the server's default locale, not the client's.
            String date = Formatter.formatStandardDateTime(printEvent.getEventTime(), Locale.getDefault());
            // Each substitution is case-insensitive, and quoteReplacement makes any $ or \ in a
            // value literal instead of a group reference.
            text = text.replaceAll("(?i)%date%", Matcher.quoteReplacement(date));
            text = text.replaceAll("(?i)%user%", Matcher.quoteReplacement(printEvent.getAssociatedUser()));
            text = text.replaceAll("(?i)%document%", Matcher.quoteReplacement(printEvent.getDocumentName()));
            text = text.replaceAll("(?i)%server%", Matcher.quoteReplacement(printEvent.getServerName()));
            text = text.replaceAll("(?i)%printer%", Matcher.quoteReplacement(printEvent.getPrinterName()));
            text = text.replaceAll("(?i)%client_ip%", Matcher.quoteReplacement(printEvent.getClientIP()));
            text = text.replaceAll("(?i)%client_machine%", Matcher.quoteReplacement(printEvent.getClientMachine()));
            text = text.replaceAll("(?i)%job_id%", Matcher.quoteReplacement(printEvent.getJobID()));
            text = text.replaceAll("(?i)%copies%", Matcher.quoteReplacement(Integer.toString(printEvent.getCopies())));

            // The cost token is formatted in the default locale through the credit utilities.
            String cost = getCreditUtilities().formatCost(printEvent.getCost(), Locale.getDefault());
            text = text.replaceAll("(?i)%cost%", Matcher.quoteReplacement(cost));
            text = text.replaceAll("(?i)%pages%", Matcher.quoteReplacement(Integer.toString(printEvent.getTotalPages())));

            // Only look up the user in the DB when the text contains
            // one of these user DB attributes.
            boolean hasUserAttr = (StringUtils.indexOfAny(textLower, new String[]{
                    "%user_id%", "%user_full_name%", "%user_email%",
                    "%user_primary_card_id%", "%user_secondary_card_id%",
                    }) >= 0);
            // The database lookup only happens when a user token is present; if the user is
            // missing, those tokens stay in the text unreplaced.
            if (hasUserAttr) {
                User user = state.getAssociatedUserFromDB(printEvent, this.getUserManager());

                if (user == null) {
                    logger.error("Unable to find user \"" + printEvent.getAssociatedUser() + "\" to apply watermarking details.");
                } else {
                    // %user_id% and %user_primary_card_id% both resolve to the primary card
                    // number, and trimToEmpty turns a null field into an empty string.
                    text = text.replaceAll("(?i)%user_id%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getCardNumber())));
                    text = text.replaceAll("(?i)%user_primary_card_id%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getCardNumber())));
                    text = text.replaceAll("(?i)%user_secondary_card_id%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getCardNumber2())));
                    text = text.replaceAll("(?i)%user_full_name%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getFullName())));
                    text = text.replaceAll("(?i)%user_email%", Matcher.quoteReplacement(StringUtils.trimToEmpty(user.getEmail())));
                }
            }

            final boolean hasDigestToken = (StringUtils.indexOfAny(textLower, new String[] {
                    // Keywords that require a digest to be calculated
                    "%signature%", "%digest%", "%bates%",
                    "%digest_md5%", "%sig_md5%",
                    "%digest_sha1%", "%sig_sha1%",
            }) >= 0);
 
            // Now, calculate a digest of the "message text" to be watermarked.
            // Then replace the %digest%/%sig% values with the calculated digest.
            // At the same time calculate the message signature by signing the 
            // digest with the internally generated HMAC key
            if (hasDigestToken) {
                // The Bates path does not use this message; only the digest and signature paths
                // do.
                String message = getDigestInputText(printEvent);

                if (logger.isDebugEnabled()) {
                    logger.debug("Calculating signature for jobId=" + printEvent.getJobID() + " based on message: " + message);
                }

                // Bates, the MD5 signature and the SHA-1 signature all write the single signature
                // variable, so only one can be returned. They run in that order and the last one
                // wins; with %bates% and %sig_sha1% together, the SHA-1 signature is returned.
                // %digest% alone does not count, since it never sets the signature.
                int distictSignatureTypes = (
                        (textLower.contains("%signature%") || textLower.contains("%sig_md5%"))? 1 : 0) +
                                (textLower.contains("%bates%")? 1 : 0) +
                                (textLower.contains("%sig_sha1%")? 1 : 0);

                if (distictSignatureTypes > 1) {
                    String printer = printEvent.getServerName() + "\\" + printEvent.getPrinterName();
                    // The warning is logged against the server\printer pair so the misconfigured
                    // printer can be found.
                    getApplicationLogManager().logWarn(WatermarkManager.class, "WatermarkManager.more-than-one-sig-type", printer);
                }

                if (textLower.contains("%bates%")) {
                    int currentBates;
                    // Lock the KEY_BATES_COUNTER string so only one thread at a time
                    // can read/increment/write it
                    synchronized (WatermarkManagerImpl.KEY_BATES_COUNTER) {
                        // An unset counter reads as 0, so the first stamped job gets 1.
                        int lastBates = getConfigManager().getInteger(KEY_BATES_COUNTER, 0);
                        currentBates = lastBates + 1;
                        getConfigManager().setInteger(KEY_BATES_COUNTER, currentBates);
                    }
                    // The returned signature is the unpadded number while the text gets the padded
                    // form; for example, 42 gives "000042". Values with seven or more digits go in
                    // unpadded, since leftPad never truncates.
                    signature = String.valueOf(currentBates);
                    // Pad the Bates counter value up to six digits
                    String paddedBatesSignature = StringUtils.leftPad(signature, 6, '0');
                    text = text.replaceAll("(?i)%bates%", Matcher.quoteReplacement(paddedBatesSignature));

                    if (logger.isDebugEnabled()) {
                        logger.debug("Applied Bates stamp for jobId=" + printEvent.getJobID() + ": " + signature);
                    }
                }

                if (StringUtils.indexOfAny(textLower, new String[] {
                        "%digest%", "%signature%", "%digest_md5", "%sig_md5%",
                        }) >= 0) {
                    // One MD5 digest of the job message fills both %digest% and %digest_md5%.
                    String digest = Checksum.getMD5Sum(message);
                    text = text.replaceAll("(?i)%digest%", Matcher.quoteReplacement(digest));
                    text = text.replaceAll("(?i)%digest_md5%", Matcher.quoteReplacement(digest));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Calculated MD5 digest for jobId=" + printEvent.getJobID() + ": " + digest);
                    }
                    
                    if (StringUtils.indexOfAny(textLower, new String[] {
                            "%signature%", "%sig_md5%",
                            }) >= 0) {
                        // The key is only fetched when a signature is needed, so the first signing
                        // request is what generates and stores it. Verifying a signature later
                        // needs the same job fields and the stored key.
                        final String hmacKey = getHMACKey();
                        // Combine the digest and the HMAC key to create a message signature
                        signature = Checksum.getMD5Sum(digest + hmacKey);
                        text = text.replaceAll("(?i)%signature%", Matcher.quoteReplacement(signature));
                        text = text.replaceAll("(?i)%sig_md5%", Matcher.quoteReplacement(signature));

                        if (logger.isDebugEnabled()) {
                            logger.debug("Calculated MD5 signature for jobId=" + printEvent.getJobID() + ": " + signature);
                        }
                    }
                }
 
                if (StringUtils.indexOfAny(textLower, new String[] {
                        "%digest_sha1%", "%sig_sha1%",
                        }) >= 0) {
                    // The SHA-1 branch is independent of the MD5 branch, so one text may carry
                    // both digests.
                    String digest = Checksum.getSHA1Sum(message);
                    text = text.replaceAll("(?i)%digest_sha1%", Matcher.quoteReplacement(digest));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Calculated SHA-1 digest for jobId=" + printEvent.getJobID() + ": " + digest);
                    }
                    
                    if (textLower.contains("%sig_sha1%")) {
                        // The SHA-1 signature is the SHA-1 of the SHA-1 digest concatenated with
                        // the same stored key used for MD5.
                        final String hmacKey = getHMACKey();
                        // Combine the digest and the HMAC key to create a message signature
                        signature = Checksum.getSHA1Sum(digest + hmacKey);
                        text = text.replaceAll("(?i)%sig_sha1%", Matcher.quoteReplacement(signature));

                        if (logger.isDebugEnabled()) {
                            logger.debug("Calculated SHA-1 signature for jobId=" + printEvent.getJobID() + ": " + signature);
                        }
                    }
                }
            }

            // Blank text yields no params, and longer text is cut to its first 255 characters.
            if (StringUtils.isNotBlank(text)) {
                watermarkParams = new WatermarkParams(StringUtils.left(text, 255), fontSize, grayLevel, position, xOverride, yOverride);
            }
        }

        return Pair.<WatermarkParams, String>from(watermarkParams, signature);
    }

    /**
     * Joins the event time in ISO-8601 basic form, the user, server, printer, document name and
     * job ID with no separators. The same job fields always give the same message, so a digest can
     * be recomputed from them.
     */
    private String getDigestInputText(final PrintEvent printEvent) {
        // Construct a message to be used for digest calculations
        return Formatter.formatISO8601BasicDateTime(printEvent.getEventTime()) +
                printEvent.getAssociatedUser() +
                printEvent.getServerName() + printEvent.getPrinterName() +
                printEvent.getDocumentName() + printEvent.getJobID();
    }

    /**
     * Returns the stored signing key, generating and saving one first if the stored value is
     * blank.
     */
    private String getHMACKey() {
        // Lock the KEY_HMAC_KEY string so only one thread at a time
        // can read/generate/write it
        synchronized (WatermarkManagerImpl.KEY_HMAC_KEY) {
            final String hmacKey = getConfigManager().getString(KEY_HMAC_KEY);

            // A blank key is generated and stored on first use.
            if (StringUtils.isBlank(hmacKey)) {
                // The new key is ten characters of letters and digits from a SecureRandom. It is
                // persisted before returning so that later signatures use the same key.
                String newHmacKey = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
                getConfigManager().setString(KEY_HMAC_KEY, newHmacKey);
                return newHmacKey;
            }

            return hmacKey;
        }
    }

    /**
     * These accessors have no null checks, so each collaborator getWatermarkDetails reaches must
     * be injected before it runs.
     */
    public AccountManager getAccountManager() {
        return this._accountManager;
    }

    public void setAccountManager(AccountManager am) {
        this._accountManager = am;
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(
            ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    /**
     * The config manager holds both the signing key and the Bates counter that this class reads
     * and writes.
     */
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
