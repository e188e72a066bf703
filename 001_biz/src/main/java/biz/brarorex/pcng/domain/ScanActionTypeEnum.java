/*
 * Lists every scan action delivery type as a localized enum constant. Each constant pairs a
 * ScanActionType name with a display label key and the handler class that performs the delivery.
 * The constants are grouped into immutable category sets, and the static predicates answer
 * category questions by set membership or by direct comparison. Callers resolve a stored name back
 * to a constant with getEnum, then read its handler class or label key.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.delivery.BinActionHandler;
import biz.brarorex.pcng.delivery.CloudActionHandler;
import biz.brarorex.pcng.delivery.CopyActionHandler;
import biz.brarorex.pcng.delivery.EmailActionHandler;
import biz.brarorex.pcng.delivery.FaxActionHandler;
import biz.brarorex.pcng.delivery.ScanActionHandler;
import biz.brarorex.pcng.util.LocalizedEnum;

import com.google.common.collect.ImmutableSet;
import com.papercut.server.lang.scan.ScanActionType;

import java.util.List;
import java.util.Set;

/**
 * Enumeration for all delivery types of scan actions.
 */

public class ScanActionTypeEnum extends LocalizedEnum {

    /**
     * Email and fax destinations are labelled with the "to" key, while folder, cloud and bin
     * destinations use the "path" key.
     */
    private static final String TO_TRANSLATION_KEY = "ExtDeviceIntegrationAPI.scan.details.to.label";
    private static final String PATH_TRANSLATION_KEY = "ExtDeviceIntegrationAPI.scan.details.path.label";

    /**
     * Several constants share a handler class; for example, all four email types map to
     * EmailActionHandler. The handler class alone therefore does not identify the type.
     */
    public static final ScanActionTypeEnum EMAIL_TO = new ScanActionTypeEnum(ScanActionType.email_to, TO_TRANSLATION_KEY, getEmailHandlerClass());
    public static final ScanActionTypeEnum EMAIL_CC = new ScanActionTypeEnum(ScanActionType.email_cc, TO_TRANSLATION_KEY, getEmailHandlerClass());
    public static final ScanActionTypeEnum EMAIL_BCC = new ScanActionTypeEnum(ScanActionType.email_bcc, TO_TRANSLATION_KEY, getEmailHandlerClass());
    public static final ScanActionTypeEnum EMAIL_MY = new ScanActionTypeEnum(ScanActionType.email_my, TO_TRANSLATION_KEY, getEmailHandlerClass());
    public static final ScanActionTypeEnum FAX_FIXED = new ScanActionTypeEnum(ScanActionType.fax_fixed, TO_TRANSLATION_KEY, getFaxHandlerClass());
    public static final ScanActionTypeEnum FAX_MANUAL = new ScanActionTypeEnum(ScanActionType.fax_manual, TO_TRANSLATION_KEY, getFaxHandlerClass());
    public static final ScanActionTypeEnum FOLDER = new ScanActionTypeEnum(ScanActionType.folder_any, PATH_TRANSLATION_KEY, getCopyHandlerClass());
    public static final ScanActionTypeEnum FOLDER_MY = new ScanActionTypeEnum(ScanActionType.folder_my, PATH_TRANSLATION_KEY, getCopyHandlerClass());
    public static final ScanActionTypeEnum CLOUD = new ScanActionTypeEnum(ScanActionType.cloud, PATH_TRANSLATION_KEY, getCloudHandlerClass());
    public static final ScanActionTypeEnum BIN = new ScanActionTypeEnum(ScanActionType.bin, PATH_TRANSLATION_KEY, getBinHandlerClass());
    
    /**
     * These sets must stay below the constants. Static fields initialise in declaration order, so
     * a set declared first would be built from still-null constants, and ImmutableSet.of rejects
     * null elements with an exception.
     */
    public static final Set<ScanActionTypeEnum> EMAIL_TYPE_SCAN_ACTIONS = ImmutableSet.of(
        ScanActionTypeEnum.EMAIL_TO, 
        ScanActionTypeEnum.EMAIL_CC, 
        ScanActionTypeEnum.EMAIL_BCC,
        ScanActionTypeEnum.EMAIL_MY);

    public static final Set<ScanActionTypeEnum> COPY_TYPE_SCAN_ACTIONS = ImmutableSet.of(
        ScanActionTypeEnum.FOLDER, 
        ScanActionTypeEnum.FOLDER_MY);
    
    /**
     * Cuts across the delivery categories: EMAIL_MY and FOLDER_MY also belong to the email and
     * copy sets, so one type can satisfy several predicates at once.
     */
    public static final Set<ScanActionTypeEnum> MY_TYPE_SCAN_ACTIONS = ImmutableSet.of(
        ScanActionTypeEnum.EMAIL_MY, 
        ScanActionTypeEnum.FOLDER_MY);

    public static final Set<ScanActionTypeEnum> FAX_TYPE_SCAN_ACTIONS = ImmutableSet.of(
        ScanActionTypeEnum.FAX_FIXED, 
        ScanActionTypeEnum.FAX_MANUAL);
    
    /**
     * Holds all ten constants in declaration order. CLOUD and BIN appear in no other set, and
     * their predicates compare against the single constant instead.
     */
    public static final Set<ScanActionTypeEnum> ALL_TYPE_SCAN_ACTIONS = ImmutableSet.of(
        ScanActionTypeEnum.EMAIL_TO, 
        ScanActionTypeEnum.EMAIL_CC, 
        ScanActionTypeEnum.EMAIL_BCC,
        ScanActionTypeEnum.EMAIL_MY,
        ScanActionTypeEnum.FOLDER, 
        ScanActionTypeEnum.FOLDER_MY,
        ScanActionTypeEnum.CLOUD,
        ScanActionTypeEnum.FAX_FIXED, 
        ScanActionTypeEnum.FAX_MANUAL,
        ScanActionTypeEnum.BIN);
     
    private static final long serialVersionUID = -7823209687072327501L;

    private final Class<? extends ScanActionHandler> _clazz;
    private final String _translationKey;

    public static boolean isEmailAction(ScanActionTypeEnum type) {
        return EMAIL_TYPE_SCAN_ACTIONS.contains(type);
    }

    public static boolean isCopyAction(ScanActionTypeEnum type) {
        return COPY_TYPE_SCAN_ACTIONS.contains(type);
    }

    public static boolean isMyTypeAction(ScanActionTypeEnum type) {
        return MY_TYPE_SCAN_ACTIONS.contains(type);
    }
    
    public static boolean isCloudAction(ScanActionTypeEnum type) {
        return CLOUD.equals(type);
    }

    public static boolean isFaxAction(ScanActionTypeEnum type) {
        return FAX_TYPE_SCAN_ACTIONS.contains(type);
    }

    public static boolean isBinAction(ScanActionTypeEnum type) {
        return type.equals(BIN);
    }
    
    /**
     * Each of these returns a class literal only; nothing here creates a handler, so instantiation
     * is left to whoever calls getHandlerClass.
     */
    public static Class<? extends ScanActionHandler> getEmailHandlerClass() {
        return EmailActionHandler.class;
    }

    public static Class<? extends ScanActionHandler> getCopyHandlerClass() {
        return CopyActionHandler.class;
    }

    public static Class<? extends ScanActionHandler> getCloudHandlerClass() {
        return CloudActionHandler.class;
    }

    public static Class<? extends ScanActionHandler> getFaxHandlerClass() {
        return FaxActionHandler.class;
    }

    public static Class<? extends ScanActionHandler> getBinHandlerClass() {
        return BinActionHandler.class;
    }

    /**
     * Uses the name() of the given ScanActionType as the enum name, so getEnum must be passed that
     * same string to find this constant.
     */
    public ScanActionTypeEnum(final ScanActionType type, final String translationKey, final Class<? extends ScanActionHandler> clazz) {
        this(type.name(), translationKey, clazz);
    }
    
    public ScanActionTypeEnum(final String name, final String translationKey, final Class<? extends ScanActionHandler> clazz) {
        super(name);
        this._clazz = clazz;
        this._translationKey = translationKey;
    }

    public Class<? extends ScanActionHandler> getHandlerClass() {
        return _clazz;
    }
    
    public String getTranslationKey() {
        return _translationKey;
    }

    /**
     * Looks the name up among the constants registered for this class; the cast narrows the
     * inherited lookup's result to this type.
     */
    public static ScanActionTypeEnum getEnum(String name) {
        return (ScanActionTypeEnum) getEnum(ScanActionTypeEnum.class, name);
    }

    public static List<ScanActionTypeEnum> getEnumList() {
        return getEnumList(ScanActionTypeEnum.class);
    }
}
