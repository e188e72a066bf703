/*
 * Builds the fixed catalogue of external device types once, in the static initializer. Each type
 * is an ExtDeviceType produced by chained ExtDeviceTypeBuilder calls and appended to a list, so
 * list order is registration order. After the last entry, the list is indexed into a map by each
 * type's key string. Both collections are then pruned by application brand: brand "fxa" keeps a
 * named subset, and every other brand drops one type. Callers look types up by key through getType
 * or list them through getTypes, which hands out a copy. The list and map are always pruned by the
 * same rule so the two accessors agree.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.ext.device.brother.BrotherExtDevice;
import biz.brarorex.pcng.ext.device.hp.HPExtDevice;
import biz.brarorex.pcng.ext.device.konicaminolta2.KMExtDevice;
import biz.brarorex.pcng.ext.device.netcardreader.NetworkCardReaderExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaV2ExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VCAAcceptorExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VCCControllerExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VCCTouchscreenControllerExtDevice;
import biz.brarorex.pcng.ext.device.xerox.XeroxExtDevice;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2ExtDevice;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static-only registry. All state lives in static fields set up by the JVM's class initialization,
 * which runs the static block once on first use and makes any other thread touching the class wait
 * until it completes. That is why the pruning loops below can iterate the synchronized wrappers
 * without holding their locks.
 */
public final class ExtDeviceTypes
{
    /**
     * Used for a single debug message, written only when the brand filter keeps a named subset.
     */
    static private final Log logger = LogFactory.getLog(ExtDeviceTypes.class);

    /**
     * Public key constants are the strings callers pass to getType and compare with
     * ExtDeviceType.getType(). Each one is passed to setType for exactly one entry below, so
     * changing a value changes the key under which that type is stored and found.
     */
    public static final String EXT_DEVICE_TYPE_BIOSTORE = "EXT_BIOSTORE";
    public static final String EXT_DEVICE_TYPE_VCC_CONTROLLER = "EXT_VCC_CONT";
    public static final String EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER = "EXT_VCC_TS_CONT";
    public static final String EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR = "EXT_VCC_ACCEPTOR";
    /**
     * Always kept by the brand pruning, because the pruning step adds it to the kept set
     * explicitly. Its entry takes its supported functions from the full
     * ExtDeviceFunction.getEnumSet() rather than a builder constant.
     */
    public static final String EXT_DEVICE_TYPE_GENERIC = "EXT_GENERIC";
    /**
     * Private key, so outside code can reach this type only through the literal string via
     * getType, or by scanning getTypes. The other private keys in this class behave the same way.
     */
    private static final String EXT_DEVICE_TYPE_ITC_COPIER_TERM = "EXT_ITC_COPIER_TERM";

    private static final String EXT_DEVICE_TYPE_JAMEX_NETPAD = "EXT_JAMEX_NETPAD";

    public static final String EXT_DEVICE_TYPE_CARTADIS_CPAD = "EXT_CARTADIS_CPAD";
    public static final String EXT_DEVICE_TYPE_COPICODE_IP = "EXT_COPICODE_IP";
    public static final String EXT_DEVICE_TYPE_SELECTEC = "EXT_SELECTEC";
    public static final String EXT_DEVICE_TYPE_SHARP_OSA = "EXT_SHARP_OSA";
    public static final String EXT_DEVICE_TYPE_RICOH = "EXT_RICOH";
    public static final String EXT_DEVICE_TYPE_RICOH_V4 = "EXT_RICOH_V4";

    public static final String EXT_DEVICE_TYPE_LEXMARK_MFD = "EXT_LEXMARK";
    public static final String EXT_DEVICE_TYPE_LEXMARK_PRINTER = "EXT_LEXMARK_PRINTER";
    public static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN = "EXT_LEXMARK_TS_PRN";
    public static final String EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA = "EXT_LEXMARK_TOSH";
    public static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA = "EXT_LEXMARK_TS_TOSH";
    public static final String EXT_DEVICE_TYPE_LEXMARK_MFD_DELL = "EXT_LEXMARK_DELL";
    public static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL = "EXT_LEXMARK_TS_DELL";
    public static final String EXT_DEVICE_TYPE_LEXMARK_MFD_OKI = "EXT_LEXMARK_OKI";
    public static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI = "EXT_LEXMARK_TS_OKI";

    public static final String EXT_DEVICE_TYPE_SAMSUNG = "EXT_SAMSUNG";

    public static final String EXT_DEVICE_TYPE_TOSHIBA = "EXT_TOSHIBA";
    public static final String EXT_DEVICE_TYPE_TOSHIBA_V2 = "EXT_TOSHIBA_V2";
    public static final String EXT_DEVICE_TYPE_TOSHIBA_OKI = "EXT_TOSHIBA_OKI";

    public static final String EXT_DEVICE_TYPE_BROTHER = "EXT_BROTHER";

    public static final String EXT_DEVICE_TYPE_HP_CHAI = "EXT_HP";
    public static final String EXT_DEVICE_TYPE_HP_JEDI = "EXT_HP_JEDI";

    public static final String EXT_DEVICE_TYPE_XEROX = "EXT_XEROX";
    public static final String EXT_DEVICE_TYPE_XEROX_CONV_AUTH = "EXT_XEROX_CAA";
    public static final String EXT_DEVICE_TYPE_XEROX_EIP2 = "EXT_XEROX_EIP2";

    public static final String EXT_DEVICE_TYPE_FUJI_XEROX = "EXT_FUJI_XEROX";

    public static final String EXT_DEVICE_TYPE_KONICA_MINOLTA = "EXT_KONICA_MINOLTA";
    public static final String EXT_DEVICE_TYPE_KONICA_MINOLTA_3 = "EXT_KONICA_MINOLTA_3";

    public static final String EXT_DEVICE_TYPE_KYOCERA = "EXT_KYOCERA_MITA";

    /**
     * Every key from here down to the ITS one is registered below with
     * ExtDeviceTypeBuilder.VALUE_LOADER_FUNC as its supported functions, as is the cash acceptor
     * entry near the top.
     */
    public static final String EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER = "EXT_CARTADIS_CPAD_VL";
    public static final String EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER = "EXT_COPICODE_IP_VL";
    private static final String EXT_DEVICE_TYPE_ITC_VALUE_LOADER = "EXT_ITC_VALUE_LOADER";
    private static final String EXT_DEVICE_TYPE_JAMEX_NETPAD_PAY = "EXT_JAMEX_NETPAD_PAY";
    /**
     * Like EXT_GENERIC, this key survives brand "fxa" pruning even though it is not in that
     * brand's named list, because it is added to the kept set just before filtering.
     */
    public static final String EXT_DEVICE_TYPE_PC_PAY = "EXT_PC_PAY";

    public static final String EXT_DEVICE_TYPE_TOUCHMATE_PAY = "EXT_TOUCHMATE_PAY";
    public static final String EXT_DEVICE_TYPE_MONWA_PAY = "EXT_MONWA_PAY";

    public static final String EXT_DEVICE_TYPE_SELECTEC_PAY = "EXT_SELECTEC_PAY";
    public static final String EXT_DEVICE_TYPE_ITS_GTS_02_PAY = "EXT_ITS_GTS_02_PAY";

    public static final String EXT_DEVICE_TYPE_PRINT_REL_CARD = "EXT_PRINT_REL_CARD";

    /**
     * Key-to-type index filled from _extDeviceTypes after the last entry is added, then pruned
     * with the same rules as the list. getType reads it and returns null for any key that was
     * never registered or was pruned for the current brand.
     */
    private static Map<String,ExtDeviceType> _extDeviceTypesMap;

    /**
     * Types in registration order, which every getTypes copy preserves. Pruning removes entries in
     * place through the iterator, so the surviving entries keep their relative order.
     */
    private static List<ExtDeviceType> _extDeviceTypes;

    //
    // ----------------------------------------------------------------------------------------
    //

    static
    {
        // Fetched once and used twice: the application name becomes part of the pay-station
        // display name, and the brand decides which types survive pruning. Both are read during
        // class initialization, so the values seen at that moment stay in effect for the life of
        // the class.
        ApplicationInfo info = ApplicationInfo.getInstance();

        // The synchronized wrappers make single calls such as get or add atomic. Iterating still
        // requires holding the wrapper's lock under the Collections contract; the loops below
        // avoid that only because they run inside class initialization.
        _extDeviceTypes = Collections.synchronizedList(new ArrayList<ExtDeviceType>());
        // A HashMap here means that if two entries ever share a key, the later one replaces the
        // earlier in the index while both stay in the list.
        _extDeviceTypesMap = Collections.synchronizedMap(new HashMap<String,ExtDeviceType>());

        // Each entry follows one pattern: a builder, chained setters, create(), then an append to
        // the list. Options a chain does not set are left to the builder's own defaults. This
        // entry sets both supported and default auth modes to AUTH_CARD_AND_ID and hides the auth
        // options when only one applies.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_BIOSTORE)
            .setDisplayName("BioStore IDPoint")
            .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setHideAuthOptionsIfOnlyOne(true)
            .setSupportsCardPIN(true)
            .setLicenseExtraKey("ext-devices-biostore")
            .create());

        // First of three entries using config namespace "vcc". The two controller entries share
        // license key "ext-devices-vcc", while the cash acceptor uses its own payment-gateways
        // key. Of the three, only this one sets setProhibitUsernameWithID(true).
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_VCC_CONTROLLER)
            .setDisplayName("VCC Controller (Standard)")
            .setConfigNameSpace("vcc")
            .addSupportsAutoLogin()
            .setSupportsMaskIdNumber(true)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey("ext-devices-vcc")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setAllowSelfAssociationWithCard(true)
            .setProhibitUsernameWithID(true)
            .setUsesPriceLines(true, 8)
            .setExtDeviceClass(VCCControllerExtDevice.class)
            .create());

        // Matches the standard controller entry above except for key, display name and device
        // class, and for leaving out setProhibitUsernameWithID. The same setters otherwise appear
        // in a different order.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER)
            .setDisplayName("VCC Controller (Touchscreen)")
            .setConfigNameSpace("vcc")
            .addSupportsAutoLogin()
            .setSupportsMaskIdNumber(true)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey("ext-devices-vcc")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setUsesPriceLines(true, 8)
            .setAllowSelfAssociationWithCard(true)
            .setExtDeviceClass(VCCTouchscreenControllerExtDevice.class)
            .create());

        // A card-only entry: supported and default auth modes are both AUTH_CARD_ONLY, card PIN
        // support is switched off, and auto-release-only is on. It also carries a default network
        // port, unlike the other entries in this class, which set none.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_PRINT_REL_CARD)
                .setDisplayName("Fast Release (Network Card Reader)")
                .setDefaultNetworkPort(7778)
                .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
                .setHideAuthOptionsIfOnlyOne(true)
                .setSupportsCardPIN(false)
                .setLicenseExtraKey("ext-devices-print-release-card")
                .setAllowUserCreation(true)
                .setDisplayOnCreateScreen(true)
                .setAutoReleaseOnly(true )
                .setExtDeviceClass(NetworkCardReaderExtDevice.class)
                .create());

        // A value-loading entry with card-and-ID auth. It enables self-registration with a card
        // but not self-association, the reverse of the two controller entries above.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR)
                .setDisplayName("VCC Cash Acceptor")
                .setConfigNameSpace("vcc")
                .setSupportsMaskIdNumber(true)
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setLicenseExtraKey("payment-gateways-vcc")
                .setAllowUserCreation(true)
                .setDisplayOnCreateScreen(true)
                .setAllowSelfRegistrationWithCard(true)
                .setExtDeviceClass(VCAAcceptorExtDevice.class)
                .create());


        // Registers no device class. It turns on every self-service option used elsewhere
        // (self-association, self-registration, ID masking, auto-login) and defaults to AUTH_ALL.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_GENERIC)
            .setDisplayName("Development/Beta Generic Device")
            .setSupportedFunctions(ExtDeviceFunction.getEnumSet())
            .addSupportsAutoLogin()
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setLicenseExtraKey("ext-devices-generic")
            .setUsesPriceLines(true, 8)
            .setAllowSelfAssociationWithCard(true)
            .setAllowSelfRegistrationWithCard(true)
            .setSupportsMaskIdNumber(true)
            .create());

        // Supported auth is the three-way USERNAME_AND_ID_AND_CARD, but the default narrows it to
        // USERNAME_AND_CARD. This type's key is private, so it is reachable only by its literal.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_ITC_COPIER_TERM)
                .setDisplayName("ITC Systems Copier Terminal")
                .setLicenseExtraKey("ext-devices-itc")
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setAllowSelfAssociationWithCard(true)
                .setAllowSelfRegistrationWithCard(true)
                .setUsesPriceLines(true, 8)
                .create());

        // Private key. The value-loading counterpart further down uses the same card-and-ID auth
        // modes.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_JAMEX_NETPAD)
            .setDisplayName("Jamex NetPad")
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey("ext-devices-jamex-netpad")
            .setUsesPriceLines(true, 8)
            .create());

        // The only entry that sets an explicit default inactivity timeout, in seconds. Several
        // printer entries instead only call setSupportsInactivityTimeout(true) and set no value
        // here.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_CARTADIS_CPAD)
            .setDisplayName("Cartadis cPad")
            .setLicenseExtraKey("ext-devices-cartadis-cpad")
            .addSupportsAutoLogin()
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .setAllowSelfAssociationWithCard(true)
            .setLimitColorCopies(true)
            .setDisplayOnCreateScreen(true)
            .setSupportsMaskIdNumber(true)
            .setDefaultInactivityTimeoutSecs(180)
            .create());

        // Supports every auth mode and card PINs, but does not require a PIN by default. Of the
        // optional functions it adds only SCANNER, not FAX.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_BROTHER)
            .setDisplayName("Brother")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setSupportsCardPIN(true)
            .setDefaultAuthRequirePIN(false)
            .setSupportsMaskIdNumber(true)
            .setAllowSelfAssociationWithCard(true)
            .setLimitColorCopies(true)
            .setLicenseExtraKey("ext-devices-brother")
            .setDisplayOnCreateScreen(true)
            .setExtDeviceClass(BrotherExtDevice.class)
            .create());

        // Passes 4 to setUsesPriceLines, while every other price-line entry here passes 8.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_COPICODE_IP)
            .setDisplayName("Copicode-IP")
            .setLicenseExtraKey("ext-devices-copicode-ip")
            .addSupportsAutoLogin()
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setAllowSelfAssociationWithCard(true)
            .setLimitColorCopies(true)
            .setDisplayOnCreateScreen(true)
            .setUsesPriceLines(true, 4)
            .create());

        // Sets no auth modes, create-screen flag or license-related options beyond its key, so
        // those come from the builder's defaults. It adds both SCANNER and FAX.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_SELECTEC)
            .setDisplayName("m3i Maestro")
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setLicenseExtraKey("ext-devices-selectec")
            .create());

        // Shown on the create screen, with account confirmation and inactivity-timeout support
        // switched on.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_SHARP_OSA)
            .setDisplayName("Sharp OSA")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setSupportsMaskIdNumber(true)
            .addSupportsAutoLogin()
            .setLicenseExtraKey("ext-devices-sharp-osa")
            .setDisplayOnCreateScreen(true)
            .setLimitColorCopies(true)
            .setAccountConfirmation(true)
            .setAllowSelfAssociationWithCard(true)
            .setSupportsInactivityTimeout(true)
            .create());

        // Shares license key "ext-devices-ricoh" with the next entry. This one supports only
        // USERNAME_AND_ID and is hidden from the create screen, whereas the next supports AUTH_ALL
        // and is shown. These two entries are the only ones here that clear the login when a
        // transaction completes.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_RICOH)
            .setDisplayName("Ricoh (ESA) v2")
            .setRepresentsPrinterOrMFP(true)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID)
            .setSupportsMaskIdNumber(true)
            .addSupportsAutoLogin()
            .setClearLoginOnTxnCompletion(true)
            .setLicenseExtraKey("ext-devices-ricoh")
            .setDisplayOnCreateScreen(false)
            .setSupportsInactivityTimeout(true)
            .create());

        // Adds FAX twice, once as a supported function and once as an experimental one. It is the
        // only entry here that calls addExperimentalFunction.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_RICOH_V4)
            .setDisplayName("Ricoh (ESA)")
            .setRepresentsPrinterOrMFP(true)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setSupportsMaskIdNumber(true)
            .addSupportsAutoLogin()
            .setClearLoginOnTxnCompletion(true)
            .setLicenseExtraKey("ext-devices-ricoh")
            .setDisplayOnCreateScreen(true)
            .setLimitColorCopies(true)
            .setConfigNameSpace("ricoh")
            .setAccountConfirmation(true)
            .setAllowSelfAssociationWithCard(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addExperimentalFunction(ExtDeviceFunction.FAX)
            .setSupportsInactivityTimeout(true)
            .create());

        // ----------------------------------------------------------------------

        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType("FAKE_GESTETNER")
            .setDisplayName("Gestetner (ESA)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDisplayOnCreateScreen(true)
            .create());

        // This entry and its three neighbours use literal FAKE_ keys with no constant, share
        // license key "fake", and set only a display name, auto-login and the create-screen flag.
        // None of them registers a device class, and under brand "fxa" all four are pruned.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType("FAKE_LANIER")
            .setDisplayName("Lanier (ESA)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDisplayOnCreateScreen(true)
            .create());

        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType("FAKE_NASHUATEC")
            .setDisplayName("Nashuatec (ESA)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDisplayOnCreateScreen(true)
            .create());

        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType("FAKE_SAVIN")
            .setDisplayName("Savin (ESA)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDisplayOnCreateScreen(true)
            .create());

        // Shared base for the next four entries. The same builder object is used for each of them,
        // and every use sets the same five properties (type, display name, license key,
        // create-screen flag and config namespace) before create(). The base enables SCANNER, FAX,
        // ID masking, auto-login, self-association and colour-copy limits.
        ExtDeviceTypeBuilder lexmarkBuilder =
            new ExtDeviceTypeBuilder()
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setAllowSelfAssociationWithCard(true)
                .setLimitColorCopies(true);

        // The only one of the four uses of this builder that is shown on the create screen. The
        // other three pass false.
        _extDeviceTypes.add(lexmarkBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_MFD)
                .setDisplayName("Lexmark MFD (LeS)")
                .setLicenseExtraKey("ext-devices-lexmark")
                .setDisplayOnCreateScreen(true)
                .setConfigNameSpace("lexmark")
                .create());

        // Uses license key "ext-devices-toshiba", which the first Toshiba entry and the Toshiba v2
        // entry below also use.
        _extDeviceTypes.add(lexmarkBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA)
                .setDisplayName("Toshiba MFD (LeS)")
                .setLicenseExtraKey("ext-devices-toshiba")
                .setDisplayOnCreateScreen(false)
                .setConfigNameSpace("toshiba")
                .create());
        
        _extDeviceTypes.add(lexmarkBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_DELL)
                .setDisplayName("Dell MFD (LeS)")
                .setLicenseExtraKey("ext-devices-dell")
                .setDisplayOnCreateScreen(false)
                .setConfigNameSpace("dell")
                .create());

        // Its display name matches the first entry built from this builder. The two are therefore
        // told apart by key, license key and config namespace "oki".
        _extDeviceTypes.add(lexmarkBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_OKI)
                .setDisplayName("Lexmark MFD (LeS)")
                .setLicenseExtraKey("ext-devices-oki")
                .setDisplayOnCreateScreen(false)
                .setConfigNameSpace("oki")
                .create());

        // Built from a fresh builder rather than the shared one above. It supports CARD_AND_ID but
        // defaults to CARD_ONLY without a PIN, is release-only through RELEASE_FUNCS and
        // auto-release, and has its own "lexmark-printer" namespace.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_LEXMARK_PRINTER)
            .setDisplayName("Lexmark Printer (LeS)")
            .setRepresentsPrinterOrMFP(true)
            .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
            .setDefaultAuthRequirePIN(false)
            .setAutoReleaseOnly(true)
            .setLicenseExtraKey("ext-devices-lexmark-prn")
            .setDisplayOnCreateScreen(true)
            .setConfigNameSpace("lexmark-printer")
            .create());

        // Second shared base, used four times, each use again setting the same five properties. It
        // gives COPY_AND_RELEASE_FUNCS in place of the scanner and fax set used by the
        // multifunction base.
        ExtDeviceTypeBuilder lexmarkTsPrinterBuilder =
            new ExtDeviceTypeBuilder()
                .setRepresentsPrinterOrMFP(true)
                .addSupportsAutoLogin()
                .setAllowSelfAssociationWithCard(true)
                .setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS);

        // Its namespaces follow the multifunction family exactly ("lexmark", "toshiba", "dell",
        // "oki"), so each namespace is shared by one multifunction and one touchscreen-printer
        // entry. Their license keys differ by the "-prn" suffix.
        _extDeviceTypes.add(lexmarkTsPrinterBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN)
                .setDisplayName("Lexmark Touchscreen Printer (LeS)")
                .setLicenseExtraKey("ext-devices-lexmark-prn")
                .setDisplayOnCreateScreen(true)
                .setConfigNameSpace("lexmark")
                .create());

        // Hidden from the create screen, as are the other two non-first uses of this builder.
        _extDeviceTypes.add(lexmarkTsPrinterBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA)
                .setDisplayName("Toshiba Printer (LeS)")
                .setLicenseExtraKey("ext-devices-toshiba-prn")
                .setDisplayOnCreateScreen(false)
                .setConfigNameSpace("toshiba")
                .create());

        _extDeviceTypes.add(lexmarkTsPrinterBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL)
                .setDisplayName("Dell Printer (LeS)")
                .setLicenseExtraKey("ext-devices-dell-prn")
                .setDisplayOnCreateScreen(false)
                .setConfigNameSpace("dell")
                .create());

        _extDeviceTypes.add(lexmarkTsPrinterBuilder
                .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI)
                .setDisplayName("OKI Printer (LeS)")
                .setLicenseExtraKey("ext-devices-oki-prn")
                .setDisplayOnCreateScreen(false)
                .setConfigNameSpace("oki")
                .create());

        // Shares namespace "hp" and license key "ext-devices-hp" with the next entry. This one
        // adds only SCANNER and registers no device class.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_HP_CHAI)
            .setDisplayName("HP (Chai SOE DSE)")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportsAutoLogin()
            .setSupportsMaskIdNumber(true)
            .setAllowSelfAssociationWithCard(true)
            .setLicenseExtraKey("ext-devices-hp")
            .setDisplayOnCreateScreen(true)
            .setLimitColorCopies(true)
            .setConfigNameSpace("hp")
            .create());

        // Unlike the entry above, it adds FAX, requires an admin login, prohibits usernames that
        // match IDs, enables account confirmation and inactivity timeouts, and supplies
        // HPExtDevice as its device class.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_HP_JEDI)
            .setDisplayName("HP (FutureSmart)")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setLicenseExtraKey("ext-devices-hp")
            .setDisplayOnCreateScreen(true)
            .setLimitColorCopies(true)
            .setLimitColorCopies(true)
            .setProhibitUsernameWithID(true)
            .setSupportsMaskIdNumber(true)
            .setAccountConfirmation(true)
            .setConfigNameSpace("hp")
            .setNeedsAdminLogin(true)
            .setExtDeviceClass(HPExtDevice.class)
            .setSupportsInactivityTimeout(true)
            .create());


        // Shown on the create screen, with config namespace "samsung".
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_SAMSUNG)
                .setDisplayName("Samsung (XOA)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setAccountConfirmation(true)
                .setAllowSelfAssociationWithCard(true)
                .setDisplayOnCreateScreen(true)
                .setLicenseExtraKey("ext-devices-samsung")
                .setLimitColorCopies(true)
                .setConfigNameSpace("samsung")
                .setSupportsInactivityTimeout(true)
                .create());


        // The older single-use entry. It restricts both supported and default auth to
        // USERNAME_AND_CARD with no card PIN and uses ToshibaExtDevice. The v2 builder below
        // widens supported auth to AUTH_ALL.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_TOSHIBA)
            .setDisplayName("Toshiba")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .setSupportsCardPIN(false)
            .setAllowSelfAssociationWithCard(true)
            .setLimitColorCopies(true)
            .setLicenseExtraKey("ext-devices-toshiba")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setExtDeviceClass(ToshibaExtDevice.class)
            .create());

        // Third shared base. ToshibaV2ExtDevice is set here, so both uses, including the OKI key,
        // get the same device class. Each use then sets type, display name, license key and config
        // namespace.
        ExtDeviceTypeBuilder toshibaBuilder =
            new ExtDeviceTypeBuilder()
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setSupportsIDPIN(false)
                .setAllowSelfAssociationWithCard(true)
                .setLimitColorCopies(true)
                .setNeedsAdminLogin(true)
                .setAllowUserCreation(true)
                .setDisplayOnCreateScreen(true)
                .setExtDeviceClass(ToshibaV2ExtDevice.class);

        // Same license key as the older entry above and the shared-builder multifunction entry
        // with namespace "toshiba".
        _extDeviceTypes.add(toshibaBuilder
                .setType(EXT_DEVICE_TYPE_TOSHIBA_V2)
                .setDisplayName("Toshiba v2")
                .setLicenseExtraKey("ext-devices-toshiba")
                .setConfigNameSpace("toshiba")
                .create());

        // Shares license key "ext-devices-oki" with the multifunction entry using namespace "oki".
        _extDeviceTypes.add(toshibaBuilder
                .setType(EXT_DEVICE_TYPE_TOSHIBA_OKI)
                .setDisplayName("OKI (Open Platform)")
                .setLicenseExtraKey("ext-devices-oki")
                .setConfigNameSpace("oki")
                .create());

        // The only entry in this family that sets no config namespace and passes true for all
        // three network card reader options. It restricts auth to USERNAME_AND_ID and has card PIN
        // switched off.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_XEROX)
            .setDisplayName("Xerox (Network accounting / JBA)")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID)
            .addSupportsAutoLogin()
            .setNetworkCardReaderOptions(true, true, true)
            .setSupportsCardPIN(false)
            .setLicenseExtraKey("ext-devices-xerox")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setExtDeviceClass(XeroxExtDevice.class)
            .setSupportsInactivityTimeout(true)
            .create());

        // The only entry here that sets a custom field. The field receives a configuration key, a
        // message key and a flag. The entry shares namespace "xerox" and license key
        // "ext-devices-xerox" with the next entry.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_XEROX_CONV_AUTH)
            .setDisplayName("Xerox (Secure Access EIP 1.0+)")
            .setConfigNameSpace("xerox")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setSupportsMaskIdNumber(true)
            .setNetworkCardReaderOptions(true, false, true)
            .setNeedsAdminLogin(true)
            .setCustomField(new ExtDeviceType.CustomField(
                "ext-device.xerox.snmp-v3-privacy-password",
                "ExtDeviceTypes.custom-field-xerox-privacy-password",
                true))
            .setAccountConfirmation(true)
            .setLicenseExtraKey("ext-devices-xerox")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setExtDeviceClass(XeroxConvAuthExtDevice.class)
            .create());

        // Identical in settings to the entry above except that it has no custom field and uses
        // XeroxEip2ExtDevice.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_XEROX_EIP2)
            .setDisplayName("Xerox (Secure Access EIP 2.0+)")
            .setConfigNameSpace("xerox")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setSupportsMaskIdNumber(true)
            .setNetworkCardReaderOptions(true, false, true)
            .setNeedsAdminLogin(true)
            .setAccountConfirmation(true)
            .setLicenseExtraKey("ext-devices-xerox")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setExtDeviceClass(XeroxEip2ExtDevice.class)
            .create());

        // Its device class is given as a fully qualified name string rather than a class literal,
        // so the compiler does not check that name; renaming or moving that class requires editing
        // this string. The pruning below drops this type for any brand other than "fxa".
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_FUJI_XEROX)
            .setDisplayName("Fuji Xerox (My Prints)")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setAllowSelfAssociationWithCard(true)
            .addSupportsAutoLogin()
            .setLicenseExtraKey("ext-devices-fuji-xerox")
            .setDisplayOnCreateScreen(true)
            .setAccountConfirmation(true)
            .setLimitColorCopies(true)
            .setAllowUserCreation(true)
            .setCustomCreationMessageKey("ExtDeviceTypes.fx-create-success")
            .setNeedsAdminLogin(true)
            .setSupportsMaskIdNumber(true)
            .setExtDeviceClassName("biz.brarorex.pcng.ext.device.fx.FujiXeroxExtDevice")
            .create());
        
        // KMExtDevice here is the imported class from the konicaminolta2 package.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
        	.setType(EXT_DEVICE_TYPE_KONICA_MINOLTA)
        	.setConfigNameSpace("konica-minolta")
            .setRepresentsPrinterOrMFP(true)
            .setDisplayName("Konica Minolta (OpenAPI 2.3+)")
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setSupportsMaskIdNumber(true)
            .setLicenseExtraKey("ext-devices-konica-minolta")
            .setAllowUserCreation(true)
            .setDisplayOnCreateScreen(true)
            .setNeedsAdminLogin(true)
            .setLimitColorCopies(true)
            .setExtDeviceClass(KMExtDevice.class)
            .create());

        // Written fully qualified because the simple name KMExtDevice already refers to the
        // konicaminolta2 import. Unlike the entry above, this one also allows self-association
        // with a card.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_KONICA_MINOLTA_3)
                .setConfigNameSpace("konica-minolta")
                .setRepresentsPrinterOrMFP(true)
                .setDisplayName("Konica Minolta (OpenAPI 3.1+)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setAllowSelfAssociationWithCard(true)
                .setLicenseExtraKey("ext-devices-konica-minolta")
                .setAllowUserCreation(true)
                .setDisplayOnCreateScreen(true)
                .setNeedsAdminLogin(true)
                .setLimitColorCopies(true)
                .setExtDeviceClass(biz.brarorex.pcng.ext.device.konicaminolta3.KMExtDevice.class)
                .create());

        // Explicitly disallows user creation while still showing on the create screen. It is the
        // only entry that caps the full-name length, at 32. No device class is set.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
        	.setType(EXT_DEVICE_TYPE_KYOCERA)
            .setRepresentsPrinterOrMFP(true)
            .setDisplayName("Kyocera-Mita (HyPAS 2.1+)")
            .setConfigNameSpace("kyocera-mita")
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setSupportsMaskIdNumber(true)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setAccountConfirmation(true)
            .setLicenseExtraKey("ext-devices-kyocera-mita")
            .setAllowUserCreation(false)
            .setDisplayOnCreateScreen(true)
            .setLimitColorCopies(true)
            .setFullNameLengthLimit(32)
            .create());
        
        // Supported auth modes are left to the builder, while the default is USERNAME_AND_CARD.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER)
            .setDisplayName("Cartadis cPad Value Loader")
            .setLicenseExtraKey("payment-gateways-cartadis-cpad")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .create());

        // Defaults to every auth mode. Its key and the cPad loader key above are both kept under
        // brand "fxa".
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER)
            .setDisplayName("Copicode-IP Cash Acceptor")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setLicenseExtraKey("payment-gateways-copicode-ip")
            .create());

        // Private key. It mirrors the copier terminal's three-way auth and self-service options
        // for value loading.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_ITC_VALUE_LOADER)
            .setDisplayName("ITC Systems Value Loader")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setAllowSelfAssociationWithCard(true)
            .setAllowSelfRegistrationWithCard(true)
            .setLicenseExtraKey("payment-gateways-itc")
            .create());
            
        // Private key, with the same card-and-ID auth as its copier counterpart.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_JAMEX_NETPAD_PAY)
            .setDisplayName("Jamex NetPad Value Loader")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey("payment-gateways-jamex-netpad")
            .create());
        
        // The display name is concatenated once at class initialization, so a later change to the
        // application name will not appear in it. Under Java string concatenation, a null name
        // would produce "null Pay Station". Auth is AUTH_NONE for both supported and default
        // modes.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_PC_PAY)
            .setDisplayName(info.getApplicationName() + " Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
            .setLicenseExtraKey("payment-gateways-pc-pay")
            .create());

        // Defaults to every auth mode and leaves supported modes to the builder.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_TOUCHMATE_PAY)
            .setDisplayName("Touchmate Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setLicenseExtraKey("payment-gateways-touchmate")
            .create());

        // Defaults to card-only auth without a required PIN, and allows self-registration with a
        // card.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_MONWA_PAY)
            .setDisplayName("MonWA Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
            .setDefaultAuthRequirePIN(false)
            .setAllowSelfRegistrationWithCard(true)
            .setLicenseExtraKey("payment-gateways-monwa")
            .create());

        // Sets only key, display name, functions and license key. Everything else comes from the
        // builder's defaults.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_SELECTEC_PAY)
            .setDisplayName("m3i Maestro Value Loader")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setLicenseExtraKey("payment-gateways-selectec")
            .create());

        // Last registration. After it, every list entry is indexed into the map under its
        // getType() value, so all 50 entries added above are visible to getType before pruning
        // starts.
        _extDeviceTypes.add(new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_ITS_GTS_02_PAY)
            .setDisplayName("ITS/GTS-02 Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setLicenseExtraKey("payment-gateways-its-gts-02")
            .setAllowSelfAssociationWithCard(true)
            .create());

        //
        // ----------------------------------------------------------------------
        // End of Interface definitions
        // ----------------------------------------------------------------------
        //

        for (ExtDeviceType type : _extDeviceTypes)
            _extDeviceTypesMap.put(type.getType(), type);

        // Device types to keep (EXT_GENERIC and EXT_PC_PAY are added when non-empty)
        Set<String> kept = new HashSet<>();
        // Removed device types
        Set<String> removed = new HashSet<>();

        // Exactly one of kept and removed becomes non-empty here, so at most one pruning block
        // runs. Because equals is called on the returned brand, getApplicationBrand() must not
        // return null during class initialization. For example, under brand "fxa" the 50
        // registered entries shrink to the 11 whose keys end up in kept.
        if (info.getApplicationBrand().equals("fxa"))
        {
            // Nine brand-specific keys. The pruning step adds GENERIC and PC_PAY, giving 11 kept
            // keys in all.
            kept.addAll(Arrays.asList(
                EXT_DEVICE_TYPE_CARTADIS_CPAD,
                EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER,
                EXT_DEVICE_TYPE_COPICODE_IP,
                EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER,
                EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR,
                EXT_DEVICE_TYPE_VCC_CONTROLLER,
                EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER,
                EXT_DEVICE_TYPE_XEROX,
                EXT_DEVICE_TYPE_FUJI_XEROX
            ));
        }
        else
        {
            // Only remove/omit earlier defined fx devices if not a fx brand
            removed.add(EXT_DEVICE_TYPE_FUJI_XEROX);
        }

        //
        // Remove!
        //
        if (kept.size() > 0)
        {
            // Logged before the two always-kept keys are added, so the message lists only the nine
            // brand-specific ones.
            logger.debug("Supported device types: " +  kept);
            // These two additions guarantee the generic and pay-station types survive pruning for
            // this brand.
            kept.add(EXT_DEVICE_TYPE_GENERIC);
            kept.add(EXT_DEVICE_TYPE_PC_PAY);

            {
                // Removal goes through the iterator; calling the map's own remove inside this loop
                // can raise ConcurrentModificationException from the underlying HashMap.
                for (Iterator<Map.Entry<String,ExtDeviceType>> it = _extDeviceTypesMap.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry<String,ExtDeviceType> entry = it.next();
                    // Anything not in kept is dropped, including the four FAKE_ entries and every
                    // private key.
                    if (!kept.contains(entry.getKey()))
                    {
                        it.remove();
                    }
                }

                // The list is filtered by the same rule, keyed on getType(), so getType and
                // getTypes agree afterwards. Skipping either loop would leave a type listable but
                // not findable, or the reverse.
                for (Iterator<ExtDeviceType> it = _extDeviceTypes.iterator(); it.hasNext();)
                {
                    ExtDeviceType entry = it.next();
                    // Membership is tested on the entry's own key, which is the same string it was
                    // indexed under in the map.
                    if (!kept.contains(entry.getType()))
                    {
                        it.remove();
                    }
                }
            }
        }

        //
        // Remove!
        //
        if (removed.size() > 0)
        {
            {
                // Reached only for brands other than "fxa". It drops the single key in removed, so
                // of the 50 registered entries only the one keyed EXT_FUJI_XEROX disappears.
                for (Iterator<Map.Entry<String,ExtDeviceType>> it = _extDeviceTypesMap.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry<String,ExtDeviceType> entry = it.next();
                    // The inverse of the kept test: here an entry is removed when its key is in
                    // the set.
                    if (removed.contains(entry.getKey()))
                    {
                        it.remove();
                    }
                }

                // The list is pruned to match the map, for the same consistency reason as in the
                // kept block.
                for (Iterator<ExtDeviceType> it = _extDeviceTypes.iterator(); it.hasNext();)
                {
                    ExtDeviceType entry = it.next();
                    if (removed.contains(entry.getType()))
                    {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * No instances; all access is through the static methods.
     */
    private ExtDeviceTypes() {}

    /**
     * Returns the registered instance for the key, or null for any key that was never registered
     * or was pruned for the current brand. Repeated calls return the same object that appears in
     * getTypes copies.
     */
    public static ExtDeviceType getType(String type)
    {
        // The synchronized wrapper performs this lookup under the map's lock.
        return _extDeviceTypesMap.get(type);
    }

    /**
     * Returns a new ArrayList in registration order. Callers may sort or edit it without touching
     * the registry, but its elements are the same ExtDeviceType instances the registry holds. No
     * code in this class changes the list after class initialization, so every copy has the same
     * contents.
     */
    public static List<ExtDeviceType> getTypes()
    {
        // Only give away a copy
        return new ArrayList<ExtDeviceType>(_extDeviceTypes);
    }

}
