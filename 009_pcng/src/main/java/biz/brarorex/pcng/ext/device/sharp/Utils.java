/*
 * Static helpers that rewrite a device's access-control document and limits document in place, and
 * turn completed job results into sheet totals or job-detail lists. The access-control methods
 * walk feature, then setting constraints, property and setting, and feature, then sub-feature and
 * detail, setting allow or value flags. The limit methods walk limits, then property and limit,
 * and write BigInteger page counts, where UNLIMITED_PAGE_COUNT stands for no limit.
 * applyCopierDeviceLimits resets every limit to that value before applying caps;
 * adjustCopyPrintDeviceLimits later subtracts usage only from capped values; applyLimitsToResponse
 * hands the response either the same document or a clone carrying a delete action.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.tuple.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.sc.schemas.mfp.osa_1_1.ACLDETAILTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLMAINFEATURETYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLPROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLSETTINGTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLSUBFEATURETYPE;
import jp.sc.schemas.mfp.osa_1_1.AuthorizeResponse;
import jp.sc.schemas.mfp.osa_1_1.EJOBMARKTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBCOUNTTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYLIMITTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.RESOURCEACCESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.RESOURCEPAPERTYPE;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Utils {
    private static final Log logger = LogFactory.getLog(Utils.class);

    private Utils() {
    }

    // An integer that indicates unlimited page count. It's used as a value for device limits where no limit is
    // desired.
    private static final int UNLIMITED_PAGE_COUNT = 99999999;

    /**
     * Returns true only for a PRINT job whose mode is one of the three direct-print modes (USB,
     * FTP, SMB). jobMode may be null because equals is called on the literals, but jobType must be
     * non-null because equals is called on it.
     */
    public static boolean isOnDevicePrint(EMFPJOBTYPE jobType, String jobMode) {
        return (jobType.equals(EMFPJOBTYPE.PRINT) && (
                "JOB_MODE_DIRECT_PRINT_USB".equals(jobMode)
                        || "JOB_MODE_DIRECT_PRINT_FTP".equals(jobMode)
                        || "JOB_MODE_DIRECT_PRINT_SMB".equals(jobMode)));
    }

    /**
     * Enables every node of the access-control tree except those named in exceptions. Keys are
     * built from trimmed, lower-cased sys names joined with dots: "feature",
     * "feature.property.setting", "feature.subfeature" and "feature.subfeature.detail". For
     * example, the exception "Image-Send.PC-Fax-Send" becomes "image-send.pc-fax-send", which
     * disables that sub-feature and, through the check below, all of its details. Exception
     * entries are lower-cased but not trimmed, so surrounding spaces stop them from matching. The
     * exceptions list itself must be non-null.
     */
    public static void enableDeviceFeaturesWithExceptions(ACLDOCTYPE aclDocType, List<String> exceptions) {

        // Blank and null entries are dropped here, because isNotBlank is false for null, so they
        // never disable anything.
        Set<String> exceptionsSet = new HashSet<>(exceptions.size());

        for (String exception : exceptions) {
            if (StringUtils.isNotBlank(exception)) {
                exceptionsSet.add(exception.toLowerCase());
            }
        }

        // A main feature's key is its formatted sys name alone, for example "copy".
        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            String featureSysName = formatSysName(featureType.getSysName());
            featureType.setAllow(!exceptionsSet.contains(featureSysName));
            if (logger.isDebugEnabled()) logger.debug("featureType " + featureSysName + " is: " + featureType.isAllow());

            // Setting constraints are optional. The settings below are decided only by their own
            // three-part key and are not forced off when the feature itself is disallowed.
            if (featureType.getSettingConstraints() != null) {
                for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty()) {
                    String propertySysName = formatSysName(aclPropertyType.getSysName());

                    for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                        String settingSysName = formatSysName(aclSettingType.getSysName());
                        String name = featureSysName + "." + propertySysName + "." + settingSysName;
                        aclSettingType.setValue(!exceptionsSet.contains(name));
                        if (logger.isDebugEnabled()) logger.debug("aclSettingType " + name + " is: " + aclSettingType.isValue());
                    }
                }
            }

            for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
                String subFeatureSysName = formatSysName(subFeatureType.getSysName());

                String name = featureSysName + "." + subFeatureSysName;
                subFeatureType.setAllow(!exceptionsSet.contains(name));
                if (logger.isDebugEnabled()) logger.debug("subFeatureType " + name + " is: " + subFeatureType.isAllow());

                if (subFeatureType.getDetails() != null) {

                    for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {
                        String detailsSysName = formatSysName(aclDetailsType.getSysName());

                        name = featureSysName + "." + subFeatureSysName + "." + detailsSysName;
                        // A disallowed sub-feature forces each of its details off, even a detail
                        // whose own key is not in the exceptions. When the sub-feature is allowed,
                        // the detail falls back to its own key.
                        if (!subFeatureType.isAllow()) {
                            aclDetailsType.setValue(false);
                        } else {
                            aclDetailsType.setValue(!exceptionsSet.contains(name));
                        }
                        if (logger.isDebugEnabled()) logger.debug("aclDetailsType " + name + " is: " + aclDetailsType.isValue());
                    }
                }
            }
        }
    }

    /**
     * Null sys names become an empty string, so a node with no name yields keys such as
     * "copy..color". The lower-casing here matches the lower-cased exception set.
     */
    private static String formatSysName(String sysName) {
        return StringUtils.trimToEmpty(sysName).toLowerCase();
    }

    /**
     * Returns at once when debug logging is off, so the whole tree walk is skipped. When on, it
     * logs the raw sys names as stored, not the lower-cased keys.
     */
    public static void showAcl(ACLDOCTYPE aclDocType, String description) {
        if (!logger.isDebugEnabled())
            return;

        logger.debug("--------- Dumping ACL:" + description);
        for (ACLMAINFEATURETYPE feature : aclDocType.getMfpFeature()) {
            logger.debug("feature=" + feature.getSysName() + ": allowed=" + feature.isAllow());
            if (feature.getSettingConstraints() != null) {
                for (ACLPROPERTYTYPE aclProperty : feature.getSettingConstraints().getProperty()) {
                    logger.debug("  aclProperty=" + aclProperty.getSysName());
                    for (ACLSETTINGTYPE aclSetting : aclProperty.getSetting()) {
                        logger.debug("    aclSetting=" + aclSetting.getSysName() + ": allowed=" + aclSetting.isValue());
                    }
                }
            }

            for (ACLSUBFEATURETYPE subFeature : feature.getSubFeature()) {
                logger.debug("  subFeature=" + subFeature.getSysName() + ": allowed=" + subFeature.isAllow());
                if (subFeature.getDetails() != null) {
                    for (ACLDETAILTYPE aclDetails : subFeature.getDetails().getDetail()) {
                        logger.debug("    aclDetails=" + aclDetails.getSysName() + ": allowed=" + aclDetails.isValue());
                    }
                }
            }
        }
        logger.debug("-----Done dumping ACL:" + description);
    }

    /**
     * Allows every main feature, but turns on settings only under features named exactly "PRINT"
     * or "COMMON", matched case-sensitively. Settings of other features, and every sub-feature and
     * detail, are left as they were.
     */
    public static void enablePrintFeatures(ACLDOCTYPE aclDocType) {

        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            featureType.setAllow(true);

            if (featureType.getSettingConstraints() != null) {
                for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty()) {
                    for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                        if ("PRINT".equals(featureType.getSysName()) || "COMMON".equals(featureType.getSysName())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Turning on: FEATURE:" + featureType.getSysName() + " TYPE:" + aclPropertyType.getSysName() + " SETTING:" + aclSettingType.getSysName());
                            }
                            aclSettingType.setValue(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Touches only the feature named exactly "IMAGE-SEND". It allows that feature, the
     * "PC-FAX-SEND" and "PC-IFAX-SEND" sub-features and every detail under those two. Other
     * sub-features of IMAGE-SEND keep their current flags.
     */
    public static void enablePCFaxFeatures(ACLDOCTYPE aclDocType) {

        for (ACLMAINFEATURETYPE feature : aclDocType.getMfpFeature()) {

            if ("IMAGE-SEND".equals(feature.getSysName())) {
                if (logger.isDebugEnabled()) logger.debug("Turning on: FEATURE:" + feature.getSysName());
                feature.setAllow(true);
                for (ACLSUBFEATURETYPE subFeature : feature.getSubFeature()) {
                    if ("PC-FAX-SEND".equals(subFeature.getSysName()) ||
                            "PC-IFAX-SEND".equals(subFeature.getSysName())) {
                        if (logger.isDebugEnabled()) logger.debug("  Turning on: SUB-FEATURE:" + subFeature.getSysName());
                        subFeature.setAllow(true);
                        if (subFeature.getDetails() != null) {
                            for (ACLDETAILTYPE aclDetails : subFeature.getDetails().getDetail()) {
                                if (logger.isDebugEnabled()) logger.debug("    Turning on: DETAILS:" + aclDetails.getSysName());
                                aclDetails.setValue(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Allows every feature and sub-feature, then clears the details of each sub-feature whose name
     * contains "WEB-SETTINGS", ignoring case. Details of other sub-features and all setting
     * constraints keep their current values.
     */
    public static void disableWebSettingFeatures(ACLDOCTYPE aclDocType) {

        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {

            featureType.setAllow(true);
            for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
                subFeatureType.setAllow(true);
                if (subFeatureType.getDetails() != null) {
                    for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {
                        // The test depends only on the sub-feature name, so for a matching
                        // sub-feature every detail is turned off.
                        if (StringUtils.containsIgnoreCase(subFeatureType.getSysName(), "WEB-SETTINGS")) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Turning off: SUB-FEATURE:" + subFeatureType.getSysName() + " DETAILS:" + aclDetailsType.getSysName());
                            }
                            aclDetailsType.setValue(false);
                        }
                    }
                }
            }
        }
    }



    /**
     * Turns every setting and every detail off. Main feature allow flags are not changed, and
     * sub-feature allow flags are set to true, so control is left to the setting and detail
     * values.
     */
    public static void disableAllDeviceFeatures(ACLDOCTYPE aclDocType) {

        // Disable features
        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            if (featureType.getSettingConstraints() != null) {
                for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty()) {
                    for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("Turning off: FEATURE:" + featureType.getSysName() + " TYPE:" + aclPropertyType.getSysName() + " SETTING:" + aclSettingType.getSysName());
                        }
                        aclSettingType.setValue(false);
                    }
                }
            }

            for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {

                subFeatureType.setAllow(true);
                if (subFeatureType.getDetails() != null) {
                    for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("Turning off: SUB-FEATURE:" + subFeatureType.getSysName() + " DETAILS:" + aclDetailsType.getSysName());
                        }
                        aclDetailsType.setValue(false);
                    }
                }
            }

        }
    }

    /**
     * Overwrites every limit in the document with UNLIMITED_PAGE_COUNT, whatever its name or
     * previous value.
     */
    public static void enableUnlimitedDeviceLimits(LIMITSDOCTYPE limitsDocType) {
        // Set all limits to unlimited
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {

            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {

                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Setting unlimited on: LIMITS:" + limits.getSysName() + " PROPERTY:" + propertyLimit.getSysName() + " LIMIT:" + limit.getSysName());
                    }

                    limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                }
            }
        }
    }

    /**
     * Builds a new limits document with the same limits, property and limit nesting and order.
     * Only sys names and values are carried over; any other field of the source objects keeps the
     * new objects' default. The BigInteger values are shared, which is harmless because BigInteger
     * is immutable.
     */
    public static LIMITSDOCTYPE cloneDeviceLimits(LIMITSDOCTYPE limitsDocType) {

        LIMITSDOCTYPE clonedDeviceLimits = new LIMITSDOCTYPE();

        for (LIMITSTYPE limits : limitsDocType.getLimits()) {

            LIMITSTYPE clonedLimitsType = new LIMITSTYPE();
            clonedLimitsType.setSysName(limits.getSysName());

            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                PROPERTYLIMITTYPE clonedPropertyLimit = new PROPERTYLIMITTYPE();
                clonedPropertyLimit.setSysName(propertyLimit.getSysName());

                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    LIMITTYPE clonedLimit = new LIMITTYPE();
                    clonedLimit.setSysName(limit.getSysName());
                    clonedLimit.setValue(limit.getValue());

                    clonedPropertyLimit.getLimit().add(clonedLimit);
                }

                clonedLimitsType.getProperty().add(clonedPropertyLimit);

            }

            clonedDeviceLimits.getLimits().add(clonedLimitsType);
        }
        return clonedDeviceLimits;
    }

    /**
     * Logs only when debug is on and tolerates a null document. Each line shows just the limit
     * name and value, so the same name under different limits sections appears more than once
     * without its parent.
     */
    public static void showDeviceLimits(LIMITSDOCTYPE limitsDocType, String name, String jobId) {
        if (logger.isDebugEnabled()) {
            logger.debug("====== device limits:" + name + ", jobId = " + jobId);
            if (limitsDocType != null) {
                for (LIMITSTYPE limits : limitsDocType.getLimits()) {

                    for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {

                        for (LIMITTYPE limit : propertyLimit.getLimit()) {
                            logger.debug(limit.getSysName() + ":" + limit.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Flattens all limits into "name:value;" pairs, for example
     * "MONOCHROME:50;FULL-COLOR:99999999;". A null or empty document gives an empty string. Parent
     * names are left out, so equal limit names from COPY and PRINT appear as separate, unlabelled
     * pairs.
     */
    public static String describeDeviceLimits(LIMITSDOCTYPE limitsDocType) {
        StringBuilder sb = new StringBuilder();
        if (limitsDocType != null) {
            for (LIMITSTYPE limits : limitsDocType.getLimits()) {

                for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {

                    for (LIMITTYPE limit : propertyLimit.getLimit()) {
                        sb.append(limit.getSysName() + ":" + limit.getValue() + ";");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Applies per-mode page caps, where any negative argument means unlimited and zero means no
     * pages. Names are compared ignoring case. COPY and PRINT share the same two caps. For
     * example, maxCopyColour=-1 and maxCopyGrayscale=50 give MONOCHROME=50 and SINGLE-, DUAL- and
     * FULL-COLOR=99999999 in both sections.
     */
    public static void applyCopierDeviceLimits(LIMITSDOCTYPE limitsDocType, int maxCopyColour, int maxCopyGrayscale,
                                               int maxScan, int maxFax) {
        // This reset must come first, because the loop below sets only the color-mode limits it
        // recognises. Every other limit, such as a non-color-mode property or a scanner
        // SINGLE-COLOR entry, then ends up unlimited instead of keeping an older value.
        enableUnlimitedDeviceLimits(limitsDocType);
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {

                    if ((StringUtils.equalsIgnoreCase(limits.getSysName(), "COPY") || StringUtils.equalsIgnoreCase(limits.getSysName(), "PRINT"))
                            && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")) {
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                            if (maxCopyGrayscale < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxCopyGrayscale));
                            }
                        }
                        if (
                                StringUtils.equalsIgnoreCase(limit.getSysName(), "SINGLE-COLOR") ||
                                        StringUtils.equalsIgnoreCase(limit.getSysName(), "DUAL-COLOR") ||
                                        StringUtils.equalsIgnoreCase(limit.getSysName(), "FULL-COLOR")
                                ) {
                            if (maxCopyColour < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxCopyColour));
                            }
                        }
                    }

                    // SCANNER LIMITS
                    if (
                            StringUtils.equalsIgnoreCase(limits.getSysName(), "SCANNER")
                                    && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")) {
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                            if (maxScan < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxScan));
                            }
                        }
                        // Scanner monochrome and full colour share the single maxScan cap. Other
                        // scanner colour modes keep the unlimited value from the reset.
                        if (
                                StringUtils.equalsIgnoreCase(limit.getSysName(), "FULL-COLOR")) {
                            if (maxScan < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxScan));
                            }
                        }
                    }
                    // Only monochrome fax sending is capped. Any other FAX-SEND limit stays
                    // unlimited from the reset.
                    if (
                            StringUtils.equalsIgnoreCase(limits.getSysName(), "FAX-SEND")
                                    && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")
                                    && StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                        if (maxFax < 0) {
                            limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                        } else {
                            limit.setValue(BigInteger.valueOf(maxFax));
                        }
                    }
                }
            }
        }
    }

    /**
     * Deducts used pages from COPY and PRINT colour-mode caps, leaving values at or above
     * UNLIMITED_PAGE_COUNT as they are. For example, MONOCHROME=50 with subtractGrayscale=12
     * becomes 38, while 99999999 stays. Nothing clamps at zero, so 10 minus 12 gives -2. Each
     * limit value must be non-null because intValue is called on it.
     */
    public static void adjustCopyPrintDeviceLimits(LIMITSDOCTYPE limitsDocType, int subtractColor, int subtractGrayscale) {
        // Subtract from copy and print limits that are not unlimited
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {

            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {

                for (LIMITTYPE limit : propertyLimit.getLimit()) {

                    if ((StringUtils.equalsIgnoreCase(limits.getSysName(), "COPY")
                            || StringUtils.equalsIgnoreCase(limits.getSysName(), "PRINT"))
                            && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")) {
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                            // The comparison uses intValue, so only values below the unlimited
                            // marker are treated as real caps to deduct from.
                            if (limit.getValue().intValue() < UNLIMITED_PAGE_COUNT) {
                                limit.setValue(limit.getValue().subtract(BigInteger.valueOf(subtractGrayscale)));
                            }
                        }
                        if (
                                StringUtils.equalsIgnoreCase(limit.getSysName(), "SINGLE-COLOR") ||
                                        StringUtils.equalsIgnoreCase(limit.getSysName(), "DUAL-COLOR") ||
                                        StringUtils.equalsIgnoreCase(limit.getSysName(), "FULL-COLOR")
                                        ) {
                            if (limit.getValue().intValue() < UNLIMITED_PAGE_COUNT) {
                                limit.setValue(limit.getValue().subtract(BigInteger.valueOf(subtractColor)));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Sets every limit to zero pages, whatever its section or name.
     */
    public static void disableAllDeviceLimits(LIMITSDOCTYPE limitsDocType) {

        // Disable all limits
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {

            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {

                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Setting zero limit on: LIMITS:" + limits.getSysName() + " PROPERTY:" + propertyLimit.getSysName() + " LIMIT:" + limit.getSysName());
                    }

                    limit.setValue(BigInteger.valueOf(0));
                }
            }
        }

    }


    /**
     * With deleteLimitJobs, the response gets a clone marked with the "DELETE" action, so the
     * caller's document is not changed. The clone carries only names and values, so any other
     * attribute of the original is not part of what is sent. Without the flag the same object is
     * attached, so later changes to it are seen through the response.
     */
    public static void applyLimitsToResponse(AuthorizeResponse response, LIMITSDOCTYPE limitsDocType, boolean deleteLimitJobs) {
        if (deleteLimitJobs) {
            LIMITSDOCTYPE modifiedLimits = cloneDeviceLimits(limitsDocType);
            modifiedLimits.setActionForSuspendedJob("DELETE");
            logger.debug("limits action=" + modifiedLimits.getActionForSuspendedJob());

            response.setXmlDocLimits(modifiedLimits);
        } else {
            response.setXmlDocLimits(limitsDocType);
        }
    }

    /**
     * Totals output sheets as a pair of (colour, grayscale), in that order. A paper entry counts
     * as grayscale only when it has a color-mode property equal to MONOCHROME; a missing or other
     * colour mode counts as colour. A missing sheet count adds zero. For example, entries
     * (MONOCHROME, 3), (FULL-COLOR, 2) and (no color-mode, 1) give (3, 3).
     */
    public static Pair<Integer,Integer> copyJobResultsToSheetsOut(List<PROPERTYSETTYPE> jobResultsProperties, List<RESOURCEPAPERTYPE> jobResultsPaperOut) {

        int sheetsOutColor = 0;
        int sheetsOutGrayscale = 0;

        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
            boolean grayscale = false;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("color-mode", property.getSysName()) && StringUtils.equalsIgnoreCase("MONOCHROME", property.getValue())) {
                    grayscale = true;
                    logger.debug("Grayscale: " + grayscale);
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): " + sheets);
            }

            if (grayscale) {
                sheetsOutGrayscale = sheetsOutGrayscale + sheets;
            } else {
                sheetsOutColor = sheetsOutColor + sheets;
            }
        }

        return Pair.from(sheetsOutColor, sheetsOutGrayscale);
    }

    /**
     * Builds one copy-details entry per output paper record. Duplex is read once from the
     * job-level properties and applied to every entry. Each entry's count is the larger of the
     * completed page count and the sheet count: 4 completed pages on 2 duplex sheets give 4.
     * Entries with completed pages above zero and a non-blank paper size form the preferred
     * result.
     */
    public static List<ExtDeviceIntegrationAPI.JobDetails> copyJobResultsToJobDetails(List<PROPERTYSETTYPE> jobResultsProperties, List<RESOURCEPAPERTYPE> jobResultsPaperOut) {

        boolean duplex = false;

        // loop through properties - set duplex=true if duplex mode
        for (PROPERTYSETTYPE propType : jobResultsProperties) {
            // The loop stops at the first 2SIDED duplex-mode match, since one match is enough to
            // mark the whole job duplex.
            if (StringUtils.equalsIgnoreCase("duplex-mode", propType.getSysName()) && StringUtils.equalsIgnoreCase("2SIDED", propType.getValue())) {
                duplex = true;
                break;
            }
        }

        List<ExtDeviceIntegrationAPI.JobDetails> preferedDetailsList = new ArrayList<ExtDeviceIntegrationAPI.JobDetails>();
        List<ExtDeviceIntegrationAPI.JobDetails> allDetailsList = new ArrayList<ExtDeviceIntegrationAPI.JobDetails>();

        // loop through all resourcepapertypes
        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
            String paperSize = "";
            boolean grayscale = false;
            int pages = 0;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("papersize", property.getSysName())) {
                    paperSize = property.getValue();
                    logger.debug("PaperSize: " + paperSize);
                }
                if (StringUtils.equalsIgnoreCase("color-mode", property.getSysName()) && StringUtils.equalsIgnoreCase("MONOCHROME", property.getValue())) {
                    grayscale = true;
                    logger.debug("Grayscale: " + grayscale);
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): " + sheets);
            }

            for (JOBCOUNTTYPE jobCount : paperOut.getPageCount()) {
                // If several COMPLETED counts are present, the last one wins. Its value must be
                // non-null because intValue is called on it.
                if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
                    pages = jobCount.getValue().intValue();
                    logger.debug("Pages (completed): " + pages);
                }
            }

            // only interested pages greater than 0
            if (pages > 0 && StringUtils.isNotBlank(paperSize)) {
                ExtDeviceIntegrationAPI.CopyDetails copyDetails = new ExtDeviceIntegrationAPI.CopyDetails(paperSize,
                        grayscale, duplex, Math.max(pages, sheets));
                logger.debug("Found copy details: " + copyDetails.toString());
                preferedDetailsList.add(copyDetails);
            }
            allDetailsList.add(new ExtDeviceIntegrationAPI.CopyDetails(paperSize,
                    grayscale, duplex, Math.max(pages, sheets)));
        }
        // Falls back to the unfiltered list only when nothing qualified and there was exactly one
        // paper record. A single A4 record with 0 pages and 1 sheet returns one entry with count
        // 1, but two such records return an empty list.
        if (preferedDetailsList.size() == 0 && allDetailsList.size() == 1) {
            return allDetailsList;
        }
        return preferedDetailsList;
    }


    /**
     * Emits one scan-details entry per paper record whose paper size is non-blank; unlike the copy
     * case, a zero page count is kept. The count is the larger of the completed pages and the
     * sheets. Every entry gets the same description.
     */
    public static List<ExtDeviceIntegrationAPI.JobDetails> scanJobResultsToJobDetails(List<PROPERTYSETTYPE> jobResultsProperties, List<RESOURCEPAPERTYPE> jobResultsPaperOut, List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {

        List<ExtDeviceIntegrationAPI.JobDetails> allDetailsList = new ArrayList<ExtDeviceIntegrationAPI.JobDetails>();

        // loop through all resourcepapertypes
        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
            String paperSize = "";
            int pages = 0;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("papersize", property.getSysName())) {
                    paperSize = property.getValue();
                    logger.debug("PaperSize: " + paperSize);
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): " + sheets);
            }

            for (JOBCOUNTTYPE jobCount : paperOut.getPageCount()) {
                if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
                    pages = jobCount.getValue().intValue();
                    logger.debug("Pages (completed): " + pages);
                }
            }

            if (StringUtils.isNotBlank(paperSize)) {
            // The description is the access-point list's toString when the list has entries,
            // otherwise the fixed label "[scanning]".
            allDetailsList.add(new ExtDeviceIntegrationAPI.ScanJobDetails(jobResultsAccessPoint.size() > 0 ? jobResultsAccessPoint.toString() : "[scanning]", Math.max(pages, sheets)));
            }
        }
        return allDetailsList;
    }

    /**
     * Mirrors the scan conversion for fax jobs. It emits one entry per paper record with a
     * non-blank paper size, counts the larger of completed pages and sheets, and labels entries
     * with the access-point list text, or "[fax]" when that list is empty.
     */
    public static List<ExtDeviceIntegrationAPI.JobDetails> faxJobResultsToJobDetails(List<PROPERTYSETTYPE> jobResultsProperties, List<RESOURCEPAPERTYPE> jobResultsPaperOut, List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {

        List<ExtDeviceIntegrationAPI.JobDetails> allDetailsList = new ArrayList<ExtDeviceIntegrationAPI.JobDetails>();

        // loop through all resourcepapertypes
        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
            String paperSize = "";
            int pages = 0;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("papersize", property.getSysName())) {
                    paperSize = property.getValue();
                    logger.debug("PaperSize: " + paperSize);
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): " + sheets);
            }

            for (JOBCOUNTTYPE jobCount : paperOut.getPageCount()) {
                if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
                    pages = jobCount.getValue().intValue();
                    logger.debug("Pages (completed): " + pages);
                }
            }

            if (StringUtils.isNotBlank(paperSize)) {
                allDetailsList.add(new ExtDeviceIntegrationAPI.FaxJobDetails(jobResultsAccessPoint.size() > 0 ? jobResultsAccessPoint.toString() : "[fax]", Math.max(pages, sheets)));
            }
        }
        return allDetailsList;
    }
}
