/*
 * Static helpers that rewrite Sharp OSA access-control and limits documents in place, turn device
 * job results into billing details, and classify requests, OSA versions and release outcomes. The
 * ACL helpers walk two trees under each main feature: property then setting, and sub-feature then
 * detail. They set allow or value flags as they go. The limit helpers walk limits, property and
 * limit, and write BigInteger page counts in which 99999999 stands for unlimited.
 * applyCopierDeviceLimits first marks everything unlimited and then sets its caps,
 * adjustCopyPrintDeviceLimits later subtracts usage from the capped entries, and
 * applyLimitsToResponse attaches the result to an AuthorizeResponse. The job-result converters
 * read the paper-out resources and take the larger of the completed page count and the sheet
 * count.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.sharp3.controller.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.ScanJobDetails;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
    
    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Ceiling written wherever a limit is unlimited; adjustCopyPrintDeviceLimits compares against
     * it so entries at this value are never reduced. It fits in an int, so intValue comparisons on
     * it are exact.
     */
    private static final int UNLIMITED_PAGE_COUNT = 99999999;

    /**
     * Message keys looked up through Messages.getString by getReleaseResponseMessage, one per
     * release outcome.
     */
    public static final String MSG_SCHEDULED = "PrintJobListController.scheduled";
    public static final String MSG_ERROR_RELEASING = "PrintJobListController.error-releasing";
    public static final String MSG_INSUFFICIENT_CREDIT = "PrintJobListController.insufficient-credit";



    /**
     * Only static members, so the constructor is private and never called.
     */
    private Utils() {
    }
    
    /**
     * True only for PRINT jobs in one of the four direct-print modes. The literals are the
     * receivers of equals, so a null jobMode gives false, but a null jobType throws
     * NullPointerException.
     */
    public static boolean isOnDevicePrint(final EMFPJOBTYPE jobType, final String jobMode) {
        return jobType.equals(EMFPJOBTYPE.PRINT) && ("JOB_MODE_DIRECT_PRINT_USB".equals(jobMode)
                || "JOB_MODE_DIRECT_PRINT_FTP".equals(jobMode)
                || "JOB_MODE_DIRECT_PRINT_SMB".equals(jobMode)
                || "JOB_MODE_DIRECT_PRINT_WEB".equals(jobMode));
    }
    
    /**
     * StartJob requires jobId session for emails and broadcasts
     */
    public static boolean isRequiresSessionById(final String jobMode) {
        // A null jobMode gives false, because each comparison calls equals on the literal.
        return "JOB_MODE_BROADCAST".equals(jobMode)
               || "JOB_MODE_E_MAIL_SEND".equals(jobMode);
    }
    
    /**
     * Rewrites every allow and value flag in the ACL so that everything is on except the entries
     * named in exceptions. Names are dotted lowercase paths, for example "copy",
     * "copy.color-mode.full-color" or "image-send.pc-fax-send.x". The exceptions are lowercased
     * but not trimmed, so they must match the trimmed sys names exactly apart from case.
     */
    public static void enableDeviceFeaturesWithExceptions(ACLDOCTYPE aclDocType, List<String> exceptions) {

        // Blank entries are dropped, and lowercasing lets a setting written in any case match the
        // lowercased sys names built below.
        Set<String> exceptionsSet = new HashSet<String>(exceptions.size());
        for (String exception : exceptions) {
            if (StringUtils.isNotBlank(exception)) {
                exceptionsSet.add(exception.toLowerCase());
            }
        }

        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
            String featureSysName =  formatSysName(featureType.getSysName());
                    
            // Every main feature is assigned, so a feature left off an earlier ACL becomes allowed
            // again unless its own name is listed.
            featureType.setAllow(!exceptionsSet.contains(featureSysName));
            if (logger.isDebugEnabled()) {
                logger.debug("featureType {} is: {}",
                        featureSysName, featureType.isAllow());
            }
            
            // Setting constraints are optional per feature, and a feature without them only has
            // its sub-features processed.
            if(featureType.getSettingConstraints() != null){
                
                    for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty()) {
                        String propertySysName = formatSysName(aclPropertyType.getSysName());
                        for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                            String settingSysName = formatSysName(aclSettingType.getSysName());
                            // Three-part key: feature "COPY", property "Color-Mode" and setting
                            // "FULL-COLOR" give "copy.color-mode.full-color".
                            String name = featureSysName + "." + propertySysName + "." + settingSysName;
                            aclSettingType.setValue(!exceptionsSet.contains(name));
                            if (logger.isDebugEnabled()) {
                                logger.debug("aclSettingType {} is: {}",
                                        name, aclSettingType.isValue());
                            }
                            
                        }
                    }
            }

            // A sub-feature's flag does not depend on its feature's flag, so it stays allowed
            // under a disallowed feature unless its own two-part name is listed.
            for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
                String subFeatureSysName = formatSysName(subFeatureType.getSysName());
                String name = featureSysName + "." + subFeatureSysName;
                subFeatureType.setAllow(!exceptionsSet.contains(name));
                if (logger.isDebugEnabled()) {
                    logger.debug("subFeatureType {} is: {}",
                            name, subFeatureType.isAllow());
                }
                
                
                if (subFeatureType.getDetails() != null) {
                    for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {
                        String detailsSysName = formatSysName(aclDetailsType.getSysName());
                        name = featureSysName + "." + subFeatureSysName + "." + detailsSysName;
                        // A detail under a disallowed sub-feature is forced off whatever the list
                        // says. This reads the flag set just above, so the sub-feature must be
                        // assigned before its details are.
                        if (!subFeatureType.isAllow()) {
                            aclDetailsType.setValue(false);
                        } else {
                            aclDetailsType.setValue(!exceptionsSet.contains(name));
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("aclDetailsType {} is: {}",
                                    name, aclDetailsType.isValue());
                        }
                    }
                }
                

            }
        }
    }

    /**
     * A null sys name becomes "", so a missing part still yields a key such as "copy..full-color".
     * For example, " PRINT " becomes "print".
     */
    private static String formatSysName(String sysName) {
        return StringUtils.trimToEmpty(sysName).toLowerCase();
    }
    
    
    /**
     * Logging only: it returns at once unless debug is enabled and walks the same tree as the
     * setters without changing anything.
     */
    public static void showAcl(ACLDOCTYPE aclDocType, String description) {

        if(!logger.isDebugEnabled()){
            return;
        }
       
            logger.debug("--------- Dumping ACL:{}",description);

            for (ACLMAINFEATURETYPE feature : aclDocType.getMfpFeature()) {
                
                logger.debug("feature={}: allowed={}", feature.getSysName(),feature.isAllow());
                
                if (feature.getSettingConstraints() != null) {
                    for (ACLPROPERTYTYPE aclProperty : feature.getSettingConstraints().getProperty()) {
       
                        logger.debug("  aclProperty={}", aclProperty.getSysName());

                        for(ACLSETTINGTYPE aclSetting : aclProperty.getSetting()){
                            logger.debug("    aclSetting={}: allowed={}", aclSetting.getSysName(),aclSetting.isValue());
                        }
                    }

                }

                for (ACLSUBFEATURETYPE subFeature : feature.getSubFeature()) {
                    logger.debug("  subFeature={}: allowed={}", subFeature.getSysName(),subFeature.isAllow());
                    
                    if(subFeature.getDetails() != null){
                        for(ACLDETAILTYPE aclDetails: subFeature.getDetails().getDetail()){
                            logger.debug("    aclDetails={}: allowed={}", aclDetails.getSysName(),aclDetails.isValue());
                        }
                                           
                    }
                    
                }
            }
            logger.debug("-----Done dumping ACL:{}",description);


    }

    /**
     * Allows every main feature and turns on each setting of the PRINT and COMMON features.
     * Sub-features, details and the settings of other features keep whatever values they already
     * had.
     */
    public static void enablePrintFeatures(ACLDOCTYPE aclDocType) {
        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {

            featureType.setAllow(true);
            
            if (featureType.getSettingConstraints() != null) {
            
                for (ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty()) {
                    for (ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()) {
                        // This comparison is exact and case-sensitive, unlike the lowercased keys
                        // in enableDeviceFeaturesWithExceptions.
                        if ("PRINT".equals(featureType.getSysName()) ||  "COMMON".equals(featureType.getSysName())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Turning on: FEATURE:{} TYPE:{} SETTING:{}", featureType.getSysName(),
                                        aclPropertyType.getSysName(), aclSettingType.getSysName());
                            }
    
                            aclSettingType.setValue(true);
                        }
                    }
                }
            }
        }
    }


    
    /**
     * Touches only the IMAGE-SEND feature. It enables that feature, its PC-FAX-SEND and
     * PC-IFAX-SEND sub-features, and every detail under those two. Everything else keeps its
     * current flags, and the name matches are case-sensitive.
     */
    public static void enablePCFaxFeatures(ACLDOCTYPE aclDocType) {
        for (ACLMAINFEATURETYPE feature : aclDocType.getMfpFeature()) {
            if ("IMAGE-SEND".equals(feature.getSysName())) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Turning on: FEATURE:{}", feature.getSysName());
                }
                feature.setAllow(true);

                for (ACLSUBFEATURETYPE subFeature : feature.getSubFeature()) {
                    if ("PC-FAX-SEND".equals(subFeature.getSysName()) || "PC-IFAX-SEND".equals(subFeature.getSysName())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("  Turning on: SUB-FEATURE:{}", subFeature.getSysName());
                        }
                        subFeature.setAllow(true);
                        if(subFeature.getDetails() != null){
                            for(ACLDETAILTYPE aclDetails: subFeature.getDetails().getDetail()){
                                if (logger.isDebugEnabled()) {
                                    logger.debug("    Turning on: DETAILS:{}", aclDetails.getSysName());
                                    
                                }
                                aclDetails.setValue(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Allows every feature and sub-feature, then clears only the details of sub-features whose
     * name contains WEB-SETTINGS in any case. Setting constraints and all other details are left
     * unchanged.
     */
    public static void disableWebSettingFeatures(ACLDOCTYPE aclDocType) {

        for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {

            featureType.setAllow(true);

            for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {

                subFeatureType.setAllow(true);

                if (subFeatureType.getDetails() != null) {

                    for (ACLDETAILTYPE aclDetailsType : subFeatureType.getDetails().getDetail()) {

                        // The test depends only on the sub-feature, so it gives the same answer
                        // for each of its details; a sub-feature with no details has nothing
                        // cleared.
                        if(StringUtils.containsIgnoreCase(subFeatureType.getSysName(), "WEB-SETTINGS")){
                            if (logger.isDebugEnabled()) {
                                logger.debug("Turning off: SUB-FEATURE:{} DETAILS:{}", subFeatureType.getSysName(),
                                        aclDetailsType.getSysName());
                            }
                            aclDetailsType.setValue(false);
                            
                        }
                    }

                }
            }
        }

    }


    
    
    /**
     * Clears every setting value and every detail value, but marks each sub-feature allowed and
     * does not touch the main features' allow flags.
     */
    public static void disableAllDeviceFeatures(ACLDOCTYPE aclDocType){
        
        for(ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()){
            
            if(featureType.getSettingConstraints() != null){
                
                for(ACLPROPERTYTYPE aclPropertyType : featureType.getSettingConstraints().getProperty()){
                    for(ACLSETTINGTYPE aclSettingType : aclPropertyType.getSetting()){
                        if(logger.isDebugEnabled()){
                            logger.debug("Turning off: FEATURE:{} TYPE:{} SETTING:{}",featureType.getSysName(),
                                    aclPropertyType.getSysName(), aclSettingType.getSysName());
                        }
                        
                        aclSettingType.setValue(false);
                    }
                    
                }
            }
            
            for(ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()){
                
                subFeatureType.setAllow(true);
                
                if(subFeatureType.getDetails() != null){
                    
                    for(ACLDETAILTYPE aclDetailsType: subFeatureType.getDetails().getDetail()){
                        
                        if(logger.isDebugEnabled()){
                            logger.debug("Turning off: SUB-FEATURE:{} DETAILS:{}",subFeatureType.getSysName(),
                                    aclDetailsType.getSysName());
                        }
                        aclDetailsType.setValue(false);
                    }
                    
                }
            }
            
            
        }
        
    }

    /**
     * Overwrites every limit value in the document with the unlimited ceiling, whatever its
     * limits, property or limit name.
     */
    public static void enableUnlimitedDeviceLimits(LIMITSDOCTYPE limitsDocType) {
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Setting unlimited on: LIMITS:{} PROPERTY:{} LIMIT:{}", limits.getSysName(),
                                propertyLimit.getSysName(), limit.getSysName());
                    }

                    // An arbitrary high number stands for unlimited
                    limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                }
            }
        }
    }

    
    
    
    /**
     * Builds a new document with new limits, property and limit objects, copying only the sys
     * names and values. Changes made to the copy, such as the suspended-job action set in
     * applyLimitsToResponse, therefore leave the source document's objects untouched.
     */
    public static LIMITSDOCTYPE cloneDeviceLimits(LIMITSDOCTYPE limitsDocType){
        LIMITSDOCTYPE clonedDeviceLimits =  new LIMITSDOCTYPE();
        
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            
            LIMITSTYPE clonedLimitsType = new LIMITSTYPE();
            clonedLimitsType.setSysName(limits.getSysName());
            
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                
                PROPERTYLIMITTYPE clonedPropertyLimit = new PROPERTYLIMITTYPE();
                clonedPropertyLimit.setSysName(propertyLimit.getSysName());
                
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    LIMITTYPE clonedLimit = new LIMITTYPE();
                    clonedLimit.setSysName(limit.getSysName());
                    // BigInteger values are immutable, so sharing the same value object between
                    // the source and the copy is harmless.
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
     * Debug-only dump. A null document is allowed and prints just the header, and name and jobId
     * appear only in that header.
     */
    public static void showDeviceLimits(LIMITSDOCTYPE limitsDocType,final  String name, final  String jobId){
        if (logger.isDebugEnabled()) {
            logger.debug("====== device limits:{}, jobId = {}",name,  jobId);
            
            if(limitsDocType != null){
                for (LIMITSTYPE limits : limitsDocType.getLimits()) {
                    for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                        for (LIMITTYPE limit : propertyLimit.getLimit()) {
                            logger.debug("{}:{}", limit.getSysName(), limit.getValue());
                        }
                    }
                }
            }
            
        }
    }

    /**
     * Flattens every limit into "name:value;" pairs, for example
     * "MONOCHROME:10;FULL-COLOR:99999999;". A null or empty document gives an empty string, and a
     * null value is printed as "null".
     */
    public static String describeDeviceLimits(LIMITSDOCTYPE limitsDocType) {
        StringBuilder sb = new StringBuilder();

        if (limitsDocType != null) {
            for (LIMITSTYPE limits : limitsDocType.getLimits()) {
                for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                    for (LIMITTYPE limit : propertyLimit.getLimit()) {
                        sb.append(limit.getSysName()).append(":").append(limit.getValue()).append(";");
                    }
                }
            }
        }

        return sb.toString();

    }

           
    /**
     * A negative argument means unlimited and zero blocks the job type. For example, maxCopyColour
     * 50 and maxCopyGrayscale -1 set COPY color-mode FULL-COLOR to 50 and MONOCHROME to 99999999.
     * Limits not named below stay at the ceiling set by the first call.
     */
    public static void applyCopierDeviceLimits(LIMITSDOCTYPE limitsDocType, int maxCopyColour, int maxCopyGrayscale,
            int maxScan, int maxFax) {
        // Enable unlimited on all limits first then setup as per parameters
        enableUnlimitedDeviceLimits(limitsDocType);

        for (LIMITSTYPE limits : limitsDocType.getLimits()) {

            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    // The copy caps also cover PRINT and DOC-FILING-PRINT, and only under their
                    // color-mode property; all name comparisons here ignore case.
                    if ((StringUtils.equalsIgnoreCase(limits.getSysName(), "COPY")
                            || StringUtils.equalsIgnoreCase(limits.getSysName(), "PRINT")
                            || StringUtils.equalsIgnoreCase(limits.getSysName(), "DOC-FILING-PRINT"))
                            && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")) {

                        // MONOCHROME is the only grayscale limit, while each of the four color
                        // variants below receives the single colour cap.
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                            if (maxCopyGrayscale < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxCopyGrayscale));
                            }
                        }
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "SINGLE-COLOR")
                                || StringUtils.equalsIgnoreCase(limit.getSysName(), "DUAL-COLOR")
                                || StringUtils.equalsIgnoreCase(limit.getSysName(), "TRIPLE-COLOR")
                                || StringUtils.equalsIgnoreCase(limit.getSysName(), "FULL-COLOR")) {
                            if (maxCopyColour < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxCopyColour));
                            }
                        }
                    }

                    // Scanning has a single cap, maxScan, applied to both MONOCHROME and
                    // FULL-COLOR; other scanner colour modes stay unlimited.
                    if (StringUtils.equalsIgnoreCase(limits.getSysName(), "SCANNER")
                            && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")) {
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                            if (maxScan < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxScan));
                            }
                        }
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "FULL-COLOR")) {
                            if (maxScan < 0) {
                                limit.setValue(BigInteger.valueOf(UNLIMITED_PAGE_COUNT));
                            } else {
                                limit.setValue(BigInteger.valueOf(maxScan));
                            }
                        }
                    }

                    // For fax sends only the MONOCHROME color-mode limit is capped.
                    if (StringUtils.equalsIgnoreCase(limits.getSysName(), "FAX-SEND")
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
     * Subtracts pages already used from the copy, print and document-filing colour-mode limits,
     * using the same name rules as applyCopierDeviceLimits. For example, FULL-COLOR 50 with
     * subtractColor 12 becomes 38, while an entry at 99999999 stays there.
     */
    public static void adjustCopyPrintDeviceLimits(LIMITSDOCTYPE limitsDocType, int subtractColor, int subtractGrayscale) {
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {

            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {
                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    if ((StringUtils.equalsIgnoreCase(limits.getSysName(), "COPY")
                            || StringUtils.equalsIgnoreCase(limits.getSysName(), "PRINT")
                            || StringUtils.equalsIgnoreCase(limits.getSysName(), "DOC-FILING-PRINT"))
                            && StringUtils.equalsIgnoreCase(propertyLimit.getSysName(), "color-mode")) {

                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "MONOCHROME")) {
                            // Skipping values at the ceiling keeps unlimited entries unlimited
                            // instead of turning them into a large finite number.
                            if (limit.getValue().intValue() < UNLIMITED_PAGE_COUNT) {
                                limit.setValue(limit.getValue().subtract(BigInteger.valueOf(subtractGrayscale)));
                            }
                        }
                        if (StringUtils.equalsIgnoreCase(limit.getSysName(), "SINGLE-COLOR")
                                || StringUtils.equalsIgnoreCase(limit.getSysName(), "DUAL-COLOR")
                                || StringUtils.equalsIgnoreCase(limit.getSysName(), "TRIPLE-COLOR")
                                || StringUtils.equalsIgnoreCase(limit.getSysName(), "FULL-COLOR")) {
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
     * Sets every limit in the document to zero, whatever its limits, property or limit name.
     */
    public static void disableAllDeviceLimits(LIMITSDOCTYPE limitsDocType){
        
        for (LIMITSTYPE limits : limitsDocType.getLimits()) {
            
            for (PROPERTYLIMITTYPE propertyLimit : limits.getProperty()) {

                for (LIMITTYPE limit : propertyLimit.getLimit()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Setting zero limit on: LIMITS:{} PROPERTY:{} LIMIT:{}", limits.getSysName(),
                                propertyLimit.getSysName(), limit.getSysName());
                    }
                    limit.setValue(BigInteger.valueOf(0));
                }
            }
        }
    }
    
    /**
     *  Apply the job limits to the AuthorizeResponse
     */
    public static void applyLimitsToResponse(AuthorizeResponse response,  LIMITSDOCTYPE limitsDocType, boolean deleteLimitJobs) {

        // With deleteLimitJobs the DELETE action is set on a clone, so the caller's document keeps
        // its own action. Otherwise the caller's object itself is attached, and later changes to
        // it show in the response.
        if (deleteLimitJobs) {
            LIMITSDOCTYPE modifiedLimits = cloneDeviceLimits(limitsDocType);
            modifiedLimits.setActionForSuspendedJob("DELETE");
            logger.debug("limits action={}", modifiedLimits.getActionForSuspendedJob());

            response.setXmlDocLimits(modifiedLimits);

        } else {
            response.setXmlDocLimits(limitsDocType);
        }
    }

    /**
     * Get the total printed pages from the job results
     */
    public static Pair<Integer, Integer> copyJobResultsToSheetsOut(final List<PROPERTYSETTYPE> jobResultsProperties, final List<RESOURCEPAPERTYPE> jobResultsPaperOut) {

        // Sums the sheet counts of each paper-out resource into a colour or a grayscale total and
        // returns them as (colour, grayscale). A resource counts as grayscale only if a color-mode
        // property equals MONOCHROME; a missing color-mode counts as colour. For example,
        // (MONOCHROME, 3 sheets), (FULL-COLOR, 2) and (FULL-COLOR, no count) give (2, 3).
        int sheetsOutColor = 0;
        int sheetsOutGrayscale = 0;

        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
            boolean grayscale = false;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("color-mode", property.getSysName())
                        && StringUtils.equalsIgnoreCase("MONOCHROME", property.getValue())) {
                    grayscale = true;
                    logger.debug("Grayscale: {}", grayscale);
                }
            }

            // A resource without a sheet count adds zero to its total.
            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): {}", sheets);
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
     * Get all details from the JobResults
     */
    public static List<JobDetails> copyJobResultsToJobDetails(final List<PROPERTYSETTYPE> jobResultsProperties,
            final List<RESOURCEPAPERTYPE> jobResultsPaperOut) {

        // Duplex is job-wide: if any duplex-mode property value contains 2SIDED, every detail
        // built below is marked duplex.
        boolean duplex = false;
        for (PROPERTYSETTYPE propType : jobResultsProperties) {
            if (StringUtils.equalsIgnoreCase("duplex-mode", propType.getSysName())) {
                if (StringUtils.containsIgnoreCase(propType.getValue(), "2SIDED")) {
                    duplex = true;
                    break;
                }
            }
        }

        // The preferred list keeps only resources that report a paper size, while the full list
        // keeps every resource.
        List<JobDetails> preferedDetailsList = new ArrayList<JobDetails>();
        List<JobDetails> allDetailsList = new ArrayList<JobDetails>();

        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {

            String paperSize = "";
            boolean grayscale = false;
            int pages = 0;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("papersize", property.getSysName())) {
                    paperSize = property.getValue();
                    logger.debug("PaperSize: {}", paperSize);
                }
                if (StringUtils.equalsIgnoreCase("color-mode", property.getSysName())
                        && StringUtils.equalsIgnoreCase("MONOCHROME", property.getValue())) {
                    grayscale = true;
                    logger.debug("Grayscale: {}", grayscale);
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): {}", sheets);
            }

            // If several counts are marked COMPLETED, the last one wins.
            for (JOBCOUNTTYPE jobCount : paperOut.getPageCount()) {
                if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
                    pages = jobCount.getValue().intValue();
                    logger.debug("Pages (completed): {}", pages);
                }
            }

            if (StringUtils.isNotBlank(paperSize)) {
                // The billed page count is the larger of the completed page count and the sheet
                // count, so 4 pages and 2 sheets bill 4.
                CopyJobDetails copyJobDetails = new CopyJobDetails(paperSize, grayscale, duplex, Math.max(pages, sheets));
                logger.debug("Found copy details: {}", copyJobDetails);
                preferedDetailsList.add(copyJobDetails);
            }

            // Add the detail anyway
            allDetailsList.add(new CopyJobDetails(paperSize, grayscale, duplex, Math.max(pages, sheets)));

        }

        // When no resource reports a paper size and exactly one resource exists, that single
        // detail is returned with an empty paper size. Two or more unsized resources give an empty
        // list, and so does empty input.
        if (preferedDetailsList.isEmpty() && allDetailsList.size() == 1) {
            return allDetailsList;
        }

        return preferedDetailsList;

    }

    /**
     * Get user credit transactions for scan
     */
    public static List<JobDetails> scanJobResultsToJobDetails(final List<PROPERTYSETTYPE> jobResultsProperties,
            final List<RESOURCEPAPERTYPE> jobResultsPaperOut, final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {

        // One scan detail per resource that has a paper size and a nonzero count, with colour
        // pages equal to the total when colour is set and 0 otherwise. The label is "[scanning]"
        // when there are no access points, or else the list's toString.
        List<JobDetails> allDetailsList = new ArrayList<JobDetails>();

        // The fallbacks keep the most recent value seen in any resource, so they can mix values
        // from different resources, and fallbackColor stays true once any resource is colour.
        String fallbackPaperSize = "";
        int fallbackPages = 0;
        int fallbackSheets = 0;
        boolean fallbackColor = false;

        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {

            String paperSize = "";
            int pages = 0;
            int sheets = 0;
            boolean color = false;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("papersize", property.getSysName())) {
                    paperSize = fallbackPaperSize = property.getValue();
                    logger.debug("PaperSize: {}", paperSize);
                } else if (StringUtils.equalsIgnoreCase("color-mode", property.getSysName())) {
                    if (property.getValue() != null) {
                        // The match is case-sensitive and needs the substring COLOR, so FULL-COLOR
                        // counts as colour and MONOCHROME does not.
                        if (property.getValue().contains("COLOR")) {
                            fallbackColor = color = true;
                        }
                        logger.debug("ColorMode: {}", property.getValue());
                    }
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = fallbackSheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): {}", sheets);
            }

            for (JOBCOUNTTYPE jobCount : paperOut.getPageCount()) {
                if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
                    fallbackPages = pages = jobCount.getValue().intValue();
                    logger.debug("Pages (completed): {}", pages);
                }
            }

            // Both conditions must hold for a resource on its own; resources failing either one
            // only feed the fallbacks.
            if (StringUtils.isNotBlank(paperSize) && (pages != 0 || sheets != 0)) {

                allDetailsList.add(new ScanJobDetails(jobResultsAccessPoint.isEmpty() ? "[scanning]" : jobResultsAccessPoint.toString(),
                        Math.max(pages, sheets), color ? Math.max(pages, sheets) : 0));

            }
        }

        // Generate at least one transaction provided there is a valid paper size
        if (allDetailsList.isEmpty()) {
            logger.debug("Incomplete scan details found in individual resources. Extrapolating details from all resources.");
            // For example, resource A with papersize A4 and no counts, plus resource B with no
            // paper size and 3 sheets, gives no detail on its own, but the fallback yields one A4
            // scan of 3 pages.
            if (StringUtils.isNotBlank(fallbackPaperSize) && (fallbackPages != 0 || fallbackSheets != 0)) {
                allDetailsList.add(new ScanJobDetails(jobResultsAccessPoint.isEmpty() ? "[scanning]" : jobResultsAccessPoint.toString(),
                        Math.max(fallbackPages, fallbackSheets), fallbackColor ? Math.max(fallbackPages, fallbackSheets) : 0));
            }
        }

        return allDetailsList;
    }

    
    /**
     * Get user credit transactions for fax
     */
    public static List<JobDetails> faxJobResultsToJobDetails(final List<PROPERTYSETTYPE> jobResultsProperties,
            final List<RESOURCEPAPERTYPE> jobResultsPaperOut, final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {
        // One fax detail per resource that has a paper size, even when its pages and sheets are
        // both zero. No colour information is read for faxes.
        List<JobDetails> allDetailsList = new ArrayList<JobDetails>();

        for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {

            String paperSize = "";
            int pages = 0;
            int sheets = 0;

            for (PROPERTYSETTYPE property : paperOut.getProperty()) {
                if (StringUtils.equalsIgnoreCase("papersize", property.getSysName())) {
                    paperSize = property.getValue();
                    logger.debug("PaperSize: {}", paperSize);
                }
            }

            if (paperOut.getSheetCount() != null) {
                sheets = paperOut.getSheetCount().intValue();
                logger.debug("Pages (sheet-count): {}", sheets);
            }

            for (JOBCOUNTTYPE jobCount : paperOut.getPageCount()) {
                if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
                    pages = jobCount.getValue().intValue();
                    logger.debug("Pages (completed): {}", pages);
                }
            }

            if (StringUtils.isNotBlank(paperSize)) {
                // The label is "[fax]" when there are no access points, or else the list's
                // toString.
                allDetailsList.add(new FaxJobDetails(jobResultsAccessPoint.isEmpty() ? "[fax]" : jobResultsAccessPoint.toString(),
                        Math.max(pages, sheets)));
            }

        }
        return allDetailsList;
    }

    /**
     * Substring tests are checked in order, and anything matching neither path is treated as Sharp
     * OSA. A null requestUri throws NullPointerException.
     */
    public static SharpDeviceSession.OSADeviceType getOsaDeviceType(final String requestUri) {
        SharpDeviceSession.OSADeviceType osaDeviceType;

        if (requestUri.contains("/toshiba-econnect")) {
            osaDeviceType = SharpDeviceSession.OSADeviceType.TOSHIBA_ECONNECT;
        } else if (requestUri.contains("/hp_osa")) {
            osaDeviceType = SharpDeviceSession.OSADeviceType.HP_OSA;
        } else {
            osaDeviceType = SharpDeviceSession.OSADeviceType.SHARP_OSA;
        }

        return osaDeviceType;
    }

    /**
     * The whole string must be digits, a dot, then digits: "4.00" gives true, "3.50" false, and
     * "4" or " 4.00" false because matches needs a full match. A null string or a major number too
     * large for an int throws inside the try, which logs the error and returns false.
     */
    public static boolean isDeviceOsa4OrNewer(final String deviceOSAVersion) {
        try {
            // eg 4.00
            Pattern p = Pattern.compile("(\\d+)\\.\\d+");
            Matcher m = p.matcher(deviceOSAVersion);
            if (!m.matches()) {
                return false;
            }
            int majorVersion = Integer.parseInt(m.group(1));

            // OSA Version 4.00 and above:
            return majorVersion >= 4;

        } catch (Exception e) {
            logger.error("Could not parse Sharp OSA version '{}' Error={}", deviceOSAVersion, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Maps the release status to a localized message. Queue errors and filter restrictions prefer
     * the server's display message when it is not blank. Any status not listed is logged and shown
     * as the generic release error.
     */
    public static String getReleaseResponseMessage(final HttpServletRequest request, final JobReleaseResponse releaseResponse) {
        String string;
        switch (releaseResponse.status) {
            case SUCCESS:
                string = Messages.getString(request, MSG_SCHEDULED);
                break;
            case QUEUE_IN_ERROR:
            case FILTER_RESTRICTION:
                string = StringUtils.isNotBlank(releaseResponse.displayMessage) ? releaseResponse.displayMessage
                        : Messages.getString(request, MSG_ERROR_RELEASING);
                break;
            case NO_CREDIT:
                string = Messages.getString(request, MSG_INSUFFICIENT_CREDIT);
                break;

            default:
                logger.error("Unexpected releaseHeldPrintEvent response");
                string = Messages.getString(request, MSG_ERROR_RELEASING);
        }
        return string;
    }
    
}
