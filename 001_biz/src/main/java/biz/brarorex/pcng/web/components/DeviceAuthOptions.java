/*
 * Backs the authentication-options form for an external device, deciding which controls to show
 * from the bound device type's supported auth modes and capability flags, plus a few configuration
 * settings. The card-related checks build on supportsCardNo, and the offline checks build on
 * supportsOfflineMode in turn. The HP card slot getters and setters read and write the
 * HpCommonCardReaderConfig held by the bound AuthenticationOptions, so that object must be bound
 * before they are called. The abstract accessors are left for the framework to supply, and the
 * selection models feed the form's dropdowns.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.web.pages.LocalizedJavaEnumModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.cardreader.HpCommonCardReaderConfig;
import com.papercut.server.lang.cardreader.HpCommonCardType;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.DeviceAuthMode;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class DeviceAuthOptions extends BaseComponent {
    public static final String COMPONENT_ID = "deviceAuthOptions";


    public abstract ExtDeviceStateManager getExtDeviceStateManager();

    public abstract ExtDeviceType getDeviceType();

    public abstract AuthenticationOptions getAuthenticationOptions();

    public abstract void setAuthenticationOptions(AuthenticationOptions authenticationOptions);

    public abstract ExtDeviceStatus getDeviceStatus();

    public abstract Printer getPrinter();

    public abstract OptionsUserSourceType getUserSourceType();


    /**
     * Hides the section when no device type is bound or it lists no auth modes. It also hides it
     * when exactly one mode is listed and the type asks to hide options in that case. For example,
     * one mode with the hide flag set returns false, while two modes return true whatever the
     * flag.
     */
    public boolean isDisplayAuthOptions() {
        if (getDeviceType() == null) {
            return false;
        }

        Set<DeviceAuthMode> modes = getDeviceType().getSupportedAuthModes();
        if (modes == null || modes.isEmpty()) {
            return false;
        }
        return modes.size() != 1 || getDeviceType() == null || !getDeviceType().isHideAuthOptionsIfOnlyOne();
    }

    public boolean isEnableAutoLogin() {
        return getAuthenticationOptions().isEnableAutoLogin();
    }

    /**
     * Unlike isDisplayAuthOptions, this and the other supports* checks dereference the device type
     * directly, so they rely on a type being bound.
     */
    public boolean supportsUsernamePassword() {
        return getDeviceType().getSupportedAuthModes().contains(DeviceAuthMode.UsernameAndPassword);
    }

    public boolean supportsIdentityNo() {
        return getDeviceType().getSupportedAuthModes().contains(DeviceAuthMode.IdentityNoAndPIN);
    }

    public boolean supportsMaskIdNumber() {
        return supportsIdentityNo() && getDeviceType().isSupportsMaskIdNumber();
    }

    public boolean supportsNetworkCardReader() {
        return getDeviceType().isSupportsNetworkCardReader();
    }

    public boolean requiresNetworkCardReader() {
        return getDeviceType().isRequiresNetworkCardReader();
    }


    public boolean supportsHpCommonCardReader() {
        return getDeviceType().supportsHpCommonCardReader();
    }

    /**
     * Fetched from the options on every call, so the card getters and setters below always act on
     * the currently bound options object.
     */
    private HpCommonCardReaderConfig hpCardConfig() {
        return getAuthenticationOptions().getHpCommonCardReaderConfig();
    }

    public boolean hpCommonCardReaderConfigurationEnabled() {
        return supportsHpCommonCardReader() && hpCardConfig().isEnabled();
    }

    /**
     * Maps an empty slot to NOT_CONFIGURED so the dropdown always has an option selected. The
     * setters store whatever they are given, including null.
     */
    private static HpCommonCardType nonNull(final HpCommonCardType cardType) {
        return Optional.ofNullable(cardType)
                .orElse(HpCommonCardType.NOT_CONFIGURED);
    }

    public HpCommonCardType getHpCard1() {
        return nonNull(hpCardConfig().getCard1());
    }

    public HpCommonCardType getHpCard2() {
        return nonNull(hpCardConfig().getCard2());
    }

    public HpCommonCardType getHpCard3() {
        return nonNull(hpCardConfig().getCard3());
    }

    public HpCommonCardType getHpCard4() {
        return nonNull(hpCardConfig().getCard4());
    }

    public void setHpCard1(final HpCommonCardType cardType) {
        hpCardConfig().setCard1(cardType);
    }

    public void setHpCard2(final HpCommonCardType cardType) {
        hpCardConfig().setCard2(cardType);
    }

    public void setHpCard3(final HpCommonCardType cardType) {
        hpCardConfig().setCard3(cardType);
    }

    public void setHpCard4(final HpCommonCardType cardType) {
        hpCardConfig().setCard4(cardType);
    }

    /**
     * A Xerox type with no CardNoAndPIN mode can still report card support. For example, an
     * EXT_XEROX device without that mode returns the value of the allow-net-card-reader setting.
     */
    public boolean supportsCardNo() {
        ExtDeviceType type = getDeviceType();

        if (type.getSupportedAuthModes().contains(DeviceAuthMode.CardNoAndPIN))
            return true;

        if (type.getType().equals("EXT_XEROX"))
            return getConfigManager().getBoolean("ext-device.xerox-jba.allow-net-card-reader");


        return false;
    }

    /**
     * This and the following card features each require supportsCardNo as well as the type's own
     * flag.
     */
    public boolean supportsSelfRegistrationWithCard() {
        return supportsCardNo() && getDeviceType().isAllowSelfRegistrationWithCard();
    }

    public boolean supportsSelfAssociationWithCard() {
        return supportsCardNo() && getDeviceType().isAllowSelfAssociationWithCard();
    }

    public boolean supportsSwipeLogout() {
        return supportsCardNo() && getDeviceType().supportsSwipeLogout();
    }

    public boolean supportsOfflineMode() {
        return supportsCardNo() && getDeviceType().supportsOfflineMode();
    }

    /**
     * The delay applies only when the device can go offline and offline mode is switched on in the
     * options. The unlock code below also needs RequireOfflineUnlock.
     */
    public boolean isOfflineDelayRequired() {
        return supportsOfflineMode() && getAuthenticationOptions().isEnableOfflineMode();
    }

    public boolean isOfflineUnlockCodeRequired() {
        AuthenticationOptions ao = getAuthenticationOptions();
        return supportsOfflineMode() && ao.isEnableOfflineMode() && ao.isRequireOfflineUnlock();
    }

    public boolean supportsCardPIN() {
        return supportsCardNo() && getDeviceType().isSupportsCardPIN();
    }

    public boolean supportsIDPIN() {
        return supportsIdentityNo() && getDeviceType().isSupportsIDPIN();
    }

    public boolean supportsAutoLogin() {
        return getDeviceType().getSupportedAuthModes().contains(DeviceAuthMode.AutoLogin);
    }

    /**
     * Either the device type allows the mix everywhere, or the state manager allows it for this
     * particular printer id.
     */
    public boolean supportsGuestAccessAndUserAuthMix() {
        return getDeviceType().supportsGuestAccessAndUserAuthMix() ||
                getExtDeviceStateManager().isSupportsAuthGuestAccess(getPrinter().getId());
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isGlobalInternalUsersEnabled() {
        return getConfigManager().getBoolean("internal-users.enable");
    }

    /**
     * Returns an empty string rather than null when no device status is bound.
     */
    public String getNetworkCardReaderStatus() {
        ExtDeviceStatus s = getDeviceStatus();
        if (s == null) {
            return "";            
        }
        return s.getNetworkCardReaderStatus();
    }

    /**
     * A new localized model is built on each call, using the component's current locale.
     */
    public IPropertySelectionModel getHpCardTypeSelectionModel() {
        return new LocalizedJavaEnumModel<>(HpCommonCardType.class, getLocale());
    }


    public IPropertySelectionModel getNetworkCardReaderConnectionModel() {
        return new LocalizedEnumPropertySelectionModel(NetworkCardReaderConnectionMode.getEnumList(), getLocale());
    }

    /**
     * Collects the names of the connection modes that take no port number.
     */
    public List<String> getModesToHideNetCardReaderPortOn() {
        return NetworkCardReaderConnectionMode.getEnumList().stream()
                .filter(mode -> !mode.isSupportsPortNo())
                .map(org.apache.commons.lang.enums.Enum::getName)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean shouldEnableCardAssociationNotify() {
        return getAuthenticationOptions().isAllowSelfAssociationWithCard()
                && getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH
                && !getConfigManager().getBoolean("notify.card-association.enabled");
    }

    public String getAnonymousLoadBalancedQueueWarning()
    {
        // The localized message is passed through sanitizeHtmlContent before it is returned for
        // display.
        String rawLabel = getMessage("anonymous-load-balanced-queue-warning");
        return WebUtils.sanitizeHtmlContent(rawLabel);
    }
}
