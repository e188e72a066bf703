/*
 * Copies one printer's or device's settings onto another, one functional area per SettingCopier
 * strategy: cost, filters, scripts, device functions, release, scanning, language and so on. Most
 * copiers read named entries from the source's Attributes store and write them to the target's,
 * often after gating on whether the target is an external device or on what its ExtDeviceType
 * supports. A caller can ask canCopy for a blocking CopyCheckResult, but copy never calls it
 * itself; copy returns a set of non-blocking CopyWarning values. The private helpers resolve the
 * device type from the static ExtDeviceTypes registry, test or mirror device functions, and copy
 * cost. The only shared state is the static logger.
 */
package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintActionOnFailureEnum;
import biz.brarorex.pcng.domain.PrintReconnectChargeEnum;
import biz.brarorex.pcng.domain.PrintReconnectLogUserEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceEventFilter;
import biz.brarorex.pcng.domain.printer.HardwareCheckAdjustMode;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.printer.QueueConfidentialityMode;
import biz.brarorex.pcng.domain.printer.WatermarkGrayLevelEnum;
import biz.brarorex.pcng.domain.printer.WatermarkPositionEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.web.util.DeviceLanguageSelectionEnum;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the SettingCopier implementations and their private helpers. It has no instance fields,
 * so the copiers that need copyCost, isFuncSupported or copyDeviceFunction simply build a new
 * throwaway instance on each call.
 */
public class PrinterCopyHelper
{
    /**
     * Interface for classes implementing the strategy of copying a single logical set of printer attributes. Generally
     * each implementation will handle a functional area (eg cost, filters etc).
     */
    @FunctionalInterface
    public interface SettingCopier
    {
        /**
         * Perform the copy.
         * 
         * @param source
         *            non-null: initial settings copied to this new instance.
         * @param target
         *            non-null: new settings are to be copied to this instance.
         * @param extDeviceManager
         *            non-null: Ext device manager
         * @param configManager
         *            the application config manager
         * @return the warnings raised by the copy, never null
         * @see canCopy for more error handling
         */
        Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager);

        /**
         * Check whether this setting can be copied from the source to the target.
         * 
         * @param source
         *            the source
         * @param target
         *            the target
         */
        default CopyCheckResult canCopy(final Printer source, final Printer target)
        {
            // Copiers that do not override this accept every source and target pair. In this class
            // only WebPrintCopier, ArchiveCopier and DocProcScanningCopier override it.
            return CopyCheckResult.OK;
        }

        /**
         * Blocking outcomes of canCopy. Any value other than OK names the reason the setting
         * cannot be applied to the given target.
         */
        enum CopyCheckResult
        {
            OK,
            CANNOT_ENABLE_WEB_PRINT_FOR_DIRECT_PRINT_QUEUES,
            CANNOT_ENABLE_GCP_FOR_DIRECT_PRINT_QUEUES,
            CANNOT_ENABLE_ARCHIVING_FOR_DIRECT_PRINT_QUEUES,
            CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE
        }

        /**
         * Non-blocking outcomes of copy: the area was copied, altered or skipped, and the caller
         * may want to report why. Only ReleaseStationDeviceCopier and JobRedirectionSettingsCopier
         * return any of these.
         */
        enum CopyWarning
        {
            CANNOT_ENABLE_BLOCK_ON_DEVICE_IN_ERROR,
            DISABLED_BLOCK_ON_DEVICE_IN_ERROR,
            CANNOT_COPY_JOB_REDIRECTION_SETTINGS_BETWEEN_DIRECT_AND_NON_DIRECT_QUEUES
        }
    }

    /**
     * Applies copyCost to every kind of target. Unlike CopierDeviceCopier, it does not first check
     * whether the target's device type supports the copier function.
     */
    public static class CostCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            new PrinterCopyHelper().copyCost(source, target);
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies three filter lists plus the restricted-only flag. Each source filter writes itself
     * onto the target through its own save method, and nothing here clears the target's existing
     * filters first.
     */
    public static class FilterCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            logger.debug("Copying printer filter settings from printer {}", source.getDisplayName());
            // The boolean arguments go straight through to Printer; only the returned list is used
            // here.
            final List<PrintEventFilter> printFilters = source.getPrintEventConversions(false, false);
            for (PrintEventFilter f : printFilters)
            {
                f.save(target);
            }
            // This plain flag is set between the conversion and event filter saves; no call below
            // depends on it.
            target.setApplyFiltersToRestrictedOnly(source.isApplyFiltersToRestrictedOnly());
            final List<PrintEventFilter> eventFilters = source.getPrintEventFilters(false);
            for (PrintEventFilter f : eventFilters)
            {
                f.save(target);
            }
            final List<GroupACLDeviceEventFilter> deviceFilters = source.getDeviceEventFilters(false);
            for (GroupACLDeviceEventFilter f : deviceFilters)
            {
                f.save(target);
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies the queue-level release station mode only. External-device targets return early and
     * are left untouched; release on devices is handled by ReleaseStationDeviceCopier.
     */
    public static class ReleaseStationCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            target.setReleaseStationMode(source.getReleaseStationMode());
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies the user-level override flags, which default to false when the source lacks them, and
     * the no-popup shared-account settings. External devices are not excluded.
     */
    public static class UserOverrideCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            Attributes<PrinterAttribute> targetAttr = target.getAttributes();
            boolean val;
            long lVal;
            val = sourceAttr.getBoolean("override-user-level-settings", false);
            targetAttr.setBoolean("override-user-level-settings", val);

            val = sourceAttr.getBoolean("override-no-popup-charge-personal", false);
            targetAttr.setBoolean("override-no-popup-charge-personal", val);

            val = sourceAttr.getBoolean("override-no-popup-charge-shared", false);
            targetAttr.setBoolean("override-no-popup-charge-shared", val);

            // A missing id reads as -1, and zero or negative ids are skipped, so the target keeps
            // its existing id unless the source holds a positive one. For example, a source id of
            // 42 overwrites the target's id, while an absent source id leaves the target
            // unchanged.
            lVal = sourceAttr.getLong("override-no-popup-charge-shared-id", -1);
            if (lVal > 0)
                targetAttr.setLong("override-no-popup-charge-shared-id", lVal);

            // An absent or blank action, such as "" or "  ", is replaced by SHARED, so the target
            // always receives an explicit action string.
            String action = sourceAttr.getString("override-no-popup-shared-account-action").orElse("");
            if (StringUtils.isBlank(action))
            {
                action = "SHARED";
            }
            targetAttr.setString("override-no-popup-shared-account-action", action);
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies the unauthenticated flag, defaulting to false, to print-queue targets only; external
     * devices return with no change.
     */
    public static class AuthCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            boolean isUnauthenticated =
                    source.getAttributes().getBoolean("unauthenticated", false);
            target.getAttributes().setBoolean("unauthenticated", isUnauthenticated);
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies the colour detection mode to print-queue targets only, going through the Printer
     * getter and setter rather than a raw attribute.
     */
    public static class ColorDetectionCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            PrinterColorDetectionMode mode = source.getColorDetectionMode();
            target.setColorDetectionMode(mode);
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies hardware-check settings to print-queue targets only. The nested values are written
     * only as deep as the source's choices make them relevant.
     */
    public static class HardwareCheckCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            Attributes<PrinterAttribute> targetAttr = target.getAttributes();
            boolean enabled = sourceAttr.getBoolean("hw-check.enabled", false);
            targetAttr.setBoolean("hw-check.enabled", enabled);

            // When the source has the check disabled, only the false flag is written, and the
            // target's own adjust mode and only-if-less value stay as they were.
            if (enabled)
            {
                HardwareCheckAdjustMode mode = sourceAttr.getEnum(
                        "hw-check.adjust-mode", HardwareCheckAdjustMode.DONT_ADJUST);
                targetAttr.setEnum("hw-check.adjust-mode", mode);

                // The only-if-less flag is copied only under ADJUST, and reads as true when the
                // source never set it. With DONT_ADJUST, or with no adjust mode set on the source
                // (which defaults to DONT_ADJUST), that flag is not written.
                if (mode == HardwareCheckAdjustMode.ADJUST)
                {
                    targetAttr.setBoolean("hw-check.auto-adjust.only-if-less",
                            sourceAttr.getBoolean("hw-check.auto-adjust.only-if-less", true));
                }
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies SNMPv3 settings to every kind of target, including external devices. The enabled flag
     * is always written, and the rest only when the source has SNMPv3 on.
     */
    public static class SnmpV3Copier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            Attributes<PrinterAttribute> targetAttr = target.getAttributes();
            String val;
            boolean enabled = sourceAttr.getBoolean("snmpv3.enabled", false);
            targetAttr.setBoolean("snmpv3.enabled", enabled);

            if (enabled)
            {
                // Absent source strings become empty strings, so they overwrite whatever context,
                // username or passwords the target already had.
                String context = sourceAttr.getString("snmpv3.context-name").orElse("");
                targetAttr.setString("snmpv3.context-name", context);
                String user = sourceAttr.getString("snmpv3.username").orElse("");
                targetAttr.setString("snmpv3.username", user);

                String authPass = sourceAttr.getString("snmpv3.auth-password").orElse("");
                targetAttr.setString("snmpv3.auth-password", authPass);

                String privPass = sourceAttr.getString("snmpv3.privacy-password").orElse("");
                targetAttr.setString("snmpv3.privacy-password", privPass);

                // An absent source protocol is written as MD5 for authentication and DES for
                // privacy, so the target always gets explicit protocol names.
                val = sourceAttr.getString("snmpv3.auth-protocol").orElse("MD5");
                targetAttr.setString("snmpv3.auth-protocol", val);
                val = sourceAttr.getString("snmpv3.privacy-protocol").orElse("DES");
                targetAttr.setString("snmpv3.privacy-protocol", val);
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies failure-handling settings to print-queue targets. The nested reconnect values are
     * written only under the branches where the source's choices use them.
     */
    public static class FailureModeCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            // The action comes from the Printer getter but is written directly to the fail.action
            // attribute, so the target's stored value matches whatever that getter resolves for
            // the source.
            PrintActionOnFailureEnum action = source.getActionOnFailure();
            Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            Attributes<PrinterAttribute> targetAttr = target.getAttributes();
            targetAttr.setEnum("fail.action", action);

            // The reconnect charge and logging settings are copied only for PRINT_NEW_WITH_REPLAY;
            // for any other action, the target's existing reconnect attributes are left in place.
            if (action == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY)
            {
                PrintReconnectChargeEnum charge = sourceAttr.getEnum(
                        "fail.reconnect.charge-to",
                        PrintReconnectChargeEnum.DEFAULT);
                targetAttr.setEnum("fail.reconnect.charge-to", charge);

                // A shared-account id is written only when the charge goes to SHARED_ACCOUNT, and
                // is written as 0 if the source has none.
                if (charge == PrintReconnectChargeEnum.SHARED_ACCOUNT)
                {
                    targetAttr.setLong("fail.reconnect.shared-acct-id", sourceAttr.getLong(
                            "fail.reconnect.shared-acct-id", 0L));
                }

                PrintReconnectLogUserEnum userType = sourceAttr.getEnum(
                        "fail.reconnect.log-user-mode",
                        PrintReconnectLogUserEnum.USER_OVERRIDE);
                targetAttr.setEnum("fail.reconnect.log-user-mode", userType);

                // An absent log-user mode defaults to USER_OVERRIDE, so a source with no mode set
                // still copies its log user name, or "" when that is absent.
                if (userType == PrintReconnectLogUserEnum.USER_OVERRIDE)
                {
                    targetAttr.setString("fail.reconnect.log-user-name", sourceAttr.getString(
                            "fail.reconnect.log-user-name").orElse(""));
                }
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies watermark settings to print-queue targets only. The enabled flag is always written,
     * and the text, font and placement only when it is on.
     */
    public static class WatermarkCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            Attributes<PrinterAttribute> targetAttr = target.getAttributes();

            boolean enabled = sourceAttr.getBoolean("watermark.enabled", false);
            targetAttr.setBoolean("watermark.enabled", enabled);

            // Absent source values fall back to "" for the text, 10 for the font size, MEDIUM for
            // the gray level and BOTTOM for the position.
            if (enabled)
            {
                targetAttr.setString("watermark.text",
                        sourceAttr.getString("watermark.text").orElse(""));
                targetAttr.setInteger("watermark.font-size",
                        sourceAttr.getInteger("watermark.font-size", 10));
                targetAttr.setEnum("watermark.gray-level",
                        sourceAttr.getEnum("watermark.gray-level",
                                WatermarkGrayLevelEnum.MEDIUM));

                WatermarkPositionEnum pos = sourceAttr.getEnum(
                        "watermark.position", WatermarkPositionEnum.BOTTOM);
                targetAttr.setEnum("watermark.position", pos);

                // The direction flags (default false) and offsets (default 0) are copied only for
                // CUSTOM placement; for fixed positions, the target keeps its old custom values.
                if (pos == WatermarkPositionEnum.CUSTOM)
                {
                    targetAttr.setBoolean("watermark.position-direction-x",
                            sourceAttr.getBoolean("watermark.position-direction-x", false));
                    targetAttr.setBoolean("watermark.position-direction-y",
                            sourceAttr.getBoolean("watermark.position-direction-y", false));
                    targetAttr.setInteger("watermark.position-overrride-x",
                            sourceAttr.getInteger("watermark.position-overrride-x", 0));
                    targetAttr.setInteger("watermark.position-overrride-y",
                            sourceAttr.getInteger("watermark.position-overrride-y", 0));
                }
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies the charge-rate list, held as a long string with "" as the default, and the
     * user-must-select flag, to print-queue targets only.
     */
    public static class ChargeRateCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            Attributes<PrinterAttribute> targetAttr = target.getAttributes();

            String chargeRates =
                    sourceAttr.getLongString("charge-rates", "");
            boolean userMustSelectChargeRates =
                    sourceAttr.getBoolean("charge-rates.user-must-select", false);
            targetAttr.setLongString("charge-rates", chargeRates, 1000);
            targetAttr.setBoolean("charge-rates.user-must-select", userMustSelectChargeRates);

            return Collections.<CopyWarning> emptySet();
        }
    }


    /**
     * Copies the web print flag to print-queue targets. canCopy lets a caller detect targets that
     * cannot enable web print before copying.
     */
    public static class WebPrintCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            target.setWebPrintEnabled(source.isWebPrintEnabled());
            return Collections.<CopyWarning> emptySet();
        }

        @Override
        public CopyCheckResult canCopy(final Printer source, final Printer target)
        {
            // Blocks only when the source actually has web print on. A source with it off returns
            // OK even for a target that cannot enable it, since copying false needs no capability.
            if (source.isWebPrintEnabled() && !target.canEnableWebPrint())
            {
                return CopyCheckResult.CANNOT_ENABLE_WEB_PRINT_FOR_DIRECT_PRINT_QUEUES;
            }
            return CopyCheckResult.OK;
        }
    }


    /**
     * Same pattern as WebPrintCopier, applied to the archiving flag.
     */
    public static class ArchiveCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
                return Collections.<CopyWarning> emptySet();
            target.setArchivingEnabled(source.isArchivingEnabled());
            return Collections.<CopyWarning> emptySet();
        }

        @Override
        public CopyCheckResult canCopy(final Printer source, final Printer target)
        {
            // Blocks only a source with archiving on going to a target that reports it cannot
            // enable archiving; every other combination returns OK.
            if (source.isArchivingEnabled() && !target.canEnableArchiving())
            {
                return CopyCheckResult.CANNOT_ENABLE_ARCHIVING_FOR_DIRECT_PRINT_QUEUES;
            }
            return CopyCheckResult.OK;
        }
    }

    /**
     * Makes the target's printer-group membership equal to the source's, for every kind of target.
     */
    public static class PrinterGroupCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            Set<PrinterGroup> sourcePrinterGroups = source.getPrinterGroups();
            Set<PrinterGroup> printerGroups = target.getPrinterGroups();
            // The live set returned by getPrinterGroups is cleared and refilled in place, rather
            // than replaced, so the target ends up with exactly the source's groups.
            printerGroups.clear();
            printerGroups.addAll(new ArrayList<PrinterGroup>(sourcePrinterGroups));
            return Collections.<CopyWarning> emptySet();
        }
    }


    /**
     * Script copying for print queues. DeviceScriptsCopier uses the inverse guard, so for any
     * target exactly one of the two calls copyScriptSettings.
     */
    public static class PrintScriptsCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            return PrinterCopyHelper.copyScriptSettings(source, target);
        }
    }


    /**
     * Script copying for external devices; print-queue targets return empty here and are handled
     * by PrintScriptsCopier.
     */
    public static class DeviceScriptsCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (!target.isExternalDevice())
            {
                return Collections.<CopyWarning> emptySet();
            }
            return PrinterCopyHelper.copyScriptSettings(source, target);
        }
    }

    /**
     * Shared by the two script copiers. The enabled flag is always written; the compatibility
     * version (default 1), body and data (default "") are written only when the source has
     * scripting on, so a disabled source leaves the target's old script text in place.
     */
    static Set<SettingCopier.CopyWarning> copyScriptSettings(final Printer source, final Printer target)
    {
        Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
        Attributes<PrinterAttribute> targetAttr = target.getAttributes();

        boolean enabled = sourceAttr.getBoolean("script.enabled", false);
        targetAttr.setBoolean("script.enabled", enabled);

        if (enabled)
        {
            targetAttr.setInteger("script.compat-version",
                    sourceAttr.getInteger("script.compat-version", 1));
            targetAttr.setLongString("script.body",
                    sourceAttr.getLongString("script.body", ""), 1000);
            targetAttr.setLongString("script.data",
                    sourceAttr.getLongString("script.data", ""), 1000);
        }
        return Collections.<SettingCopier.CopyWarning> emptySet();
    }

    /**
     * Runs only when the target's device type lists COPIER among its supported functions. An
     * unknown type counts as unsupported. It then mirrors the function flag and copies cost
     * through copyCost.
     */
    public static class CopierDeviceCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            PrinterCopyHelper helper = new PrinterCopyHelper();
            if (helper.isFuncSupported(target, ExtDeviceFunction.COPIER))
            {
                // Mirrors presence exactly: if the source lacks COPIER, the target loses it even
                // if it had it enabled.
                helper.copyDeviceFunction(source, target, ExtDeviceFunction.COPIER);
                helper.copyCost(source, target);
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Same gating as CopierDeviceCopier, for SCANNER. The scan cost model then saves itself onto
     * the target in place of copyCost.
     */
    public static class ScannerCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            PrinterCopyHelper helper = new PrinterCopyHelper();
            if (helper.isFuncSupported(target, ExtDeviceFunction.SCANNER))
            {
                helper.copyDeviceFunction(source, target, ExtDeviceFunction.SCANNER);
                source.getScanCostModel().save(target);
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Same gating for FAX, followed by saving the source's fax cost model onto the target.
     */
    public static class FaxCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            PrinterCopyHelper helper = new PrinterCopyHelper();
            if (helper.isFuncSupported(target, ExtDeviceFunction.FAX))
            {
                helper.copyDeviceFunction(source, target, ExtDeviceFunction.FAX);
                source.getFaxCostModel().save(target);
            }
            return Collections.<CopyWarning> emptySet();
        }
    }

    /**
     * Copies release-station device settings when the target's type supports RELEASE. It adjusts
     * the release-on-error mode where either device type cannot honour blocking, and reports each
     * adjustment as a warning.
     */
    public static class ReleaseStationDeviceCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            final PrinterCopyHelper helper = new PrinterCopyHelper();
            // Starts as an empty mutable EnumSet, so both warnings below can be added and
            // duplicates collapse.
            final Set<CopyWarning> warnings = EnumSet.noneOf(CopyWarning.class);

            if (helper.isFuncSupported(target, ExtDeviceFunction.RELEASE))
            {
                // Whether release is enabled is taken from the source's function set, not from an
                // attribute.
                final boolean sourceExtDevReleaseStationEnabled =
                        source.getExtDeviceFunctions().contains(ExtDeviceFunction.RELEASE);

                // Release-on-error mode
                PrinterInterface.ReleaseOnErrorMode releaseOnErrorMode = source.getReleaseOnErrorMode();
                // If the target's type cannot block on error but the source blocks (DISALLOW), the
                // copied mode becomes ALLOW and CANNOT_ENABLE_BLOCK_ON_DEVICE_IN_ERROR is
                // recorded.
                if (!supportsReleaseOnErrorMode(target.getDeviceType())
                        && source.getReleaseOnErrorMode() == PrinterInterface.ReleaseOnErrorMode.DISALLOW)
                {
                    releaseOnErrorMode = PrinterInterface.ReleaseOnErrorMode.ALLOW;
                    warnings.add(CopyWarning.CANNOT_ENABLE_BLOCK_ON_DEVICE_IN_ERROR);
                }
                // This second test looks at the source's type and the target's current mode. If
                // the source's type lacks support and the target currently blocks, ALLOW is
                // written and DISABLED_BLOCK_ON_DEVICE_IN_ERROR is recorded. For example, an
                // unsupported source with ALLOW and a target with DISALLOW gives ALLOW plus that
                // warning. Both tests can fire in one call.
                if (!supportsReleaseOnErrorMode(source.getDeviceType())
                        && target.getReleaseOnErrorMode() == PrinterInterface.ReleaseOnErrorMode.DISALLOW)
                {
                    releaseOnErrorMode = PrinterInterface.ReleaseOnErrorMode.ALLOW;
                    warnings.add(CopyWarning.DISABLED_BLOCK_ON_DEVICE_IN_ERROR);
                }

                // The enabled flag, the possibly adjusted mode and the source's
                // release-all-on-login value are written together in one call.
                target.setDeviceReleaseAttribs(sourceExtDevReleaseStationEnabled, releaseOnErrorMode,
                        source.getAttribDeviceReleaseAllOnLogin());

                // Release device "hold queues" - associated printers
                target.setExtDeviceAssociatedPrinterIds(source.getExtDeviceAssociatedPrinterIds());

                final Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
                final Attributes<PrinterAttribute> targetAttr = target.getAttributes();

                // Allow release all
                if (target.isExternalDevice())
                {
                    // isFuncSupported has already found a non-null type for this same target,
                    // which is why no null check precedes the call below.
                    final ExtDeviceType targetExtDeviceType = getExtDeviceType(target);
                    if (targetExtDeviceType.isAllowReleaseAll())
                    {
                        // An absent source value is copied as true; the target is written only
                        // when its type allows release-all at all.
                        final boolean sourceValue =
                                sourceAttr.getBoolean("ext-device.allow-release-all", true);
                        targetAttr.setBoolean("ext-device.allow-release-all", sourceValue);
                    }
                }
            }
            return warnings;
        }

        /**
         * Device type names missing from the ExtDeviceTypes registry give null, which maps to
         * false, so unknown types count as unable to block on error.
         */
        private static boolean supportsReleaseOnErrorMode(final DeviceType deviceType)
        {
            return Optional.ofNullable(ExtDeviceTypes.getType(deviceType.getName()))
                    .map(ExtDeviceType::supportsReleaseOnErrorMode).orElse(false);
        }
    }

    /**
     * Copies the integrated-scanning flag, default false, only to external devices whose type is
     * known and supports integrated scanning.
     */
    public static class IntegratedScanningCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (!target.isExternalDevice())
            {
                return Collections.emptySet();
            }
            final ExtDeviceType targetExtDeviceType = getExtDeviceType(target);
            if (targetExtDeviceType != null && targetExtDeviceType.supportsIntegratedScanning())
            {
                final boolean sourceAttrValue =
                        source.getAttributes().getBoolean("ext-device.integrated-scanning.enabled", false);
                target.getAttributes().setBoolean("ext-device.integrated-scanning.enabled", sourceAttrValue);
            }
            return Collections.emptySet();
        }
    }

    /**
     * Writes the same integrated-scanning flag as IntegratedScanningCopier, under the same gate,
     * and adds the scan-to-fax settings.
     */
    public static class AdvancedScanningCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (!target.isExternalDevice())
            {
                return Collections.emptySet();
            }
            final ExtDeviceType targetExtDeviceType = getExtDeviceType(target);
            if (targetExtDeviceType != null && targetExtDeviceType.supportsIntegratedScanning())
            {
                target.getAttributes().setBoolean("ext-device.integrated-scanning.enabled",
                        source.getAttributes().getBoolean("ext-device.integrated-scanning.enabled", false));

                // Scan to fax settings; the advanced fax flag only where the target supports advanced fax.
                target.setAttribDeviceScanToFaxBasicDisabled(source.getAttribDeviceScanToFaxBasicDisabled());

                // Fax support depends on the config manager as well as the type. The
                // basic-disabled flag is copied whenever the branch runs, and the advanced flag
                // only when the result is ADVANCED_FAX.
                if (targetExtDeviceType.supportsScanToFax(configManager) == ExtDeviceType.FaxSupport.ADVANCED_FAX)
                {
                    target.setAttribDeviceScanToFaxAdvancedEnabled(source
                            .getAttribDeviceScanToFaxAdvancedEnabled());
                }
            }
            return Collections.emptySet();
        }
    }

    /**
     * Copies the doc-proc flag to licensed external devices whose type supports integrated
     * scanning. canCopy checks the entitlement count that turning it on may use.
     */
    public static class DocProcScanningCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            // Print queues and devices that need no licence return before the type lookup, leaving
            // their doc-proc flag unchanged.
            if (!target.isExternalDevice() || !extDeviceManager.isDeviceRequiresLicense(target))
            {
                return Collections.emptySet();
            }
            final ExtDeviceType targetExtDeviceType = getExtDeviceType(target);
            if (targetExtDeviceType != null && targetExtDeviceType.supportsIntegratedScanning())
            {
                target.setAttribDeviceDocProcEnabled(source.getAttribDeviceDocProcEnabled());
            }
            return Collections.emptySet();
        }

        @Override
        public CopyCheckResult canCopy(final Printer source, final Printer target)
        {
            // Decision order: a non-external target or an unsupported type is refused. A target
            // disabled with no end time, or a staged one, is accepted. Unlimited entitlement, or a
            // source with doc-proc off, is accepted. A target that already has doc-proc on is
            // accepted. A target that would newly turn it on is accepted only if at least one
            // entitlement remains; for example, a remaining count of 0 gives
            // CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE.
            final ExtDeviceType targetExtDeviceType = PrinterCopyHelper.getExtDeviceType(target);
            if (target.isExternalDevice())
            {
                if (targetExtDeviceType != null && targetExtDeviceType.supportsIntegratedScanning())
                {
                    if ((target.isDisabled() && target.getDisabledUntil() == null) ||
                            target.getAttributes().getBoolean("ext-device.staged-device.staged", false))
                    {
                        return CopyCheckResult.OK;
                    }
                    final DocProcEntitlementManager docProcEntitlementManager = getDocProcEntitlementManager();
                    if (docProcEntitlementManager.isUnlimited(true) || !source.getAttribDeviceDocProcEnabled())
                    {
                        return CopyCheckResult.OK;
                    }
                    else
                    {
                        if (source.getAttribDeviceDocProcEnabled() && !target.getAttribDeviceDocProcEnabled())
                        {
                            return docProcEntitlementManager.getRemainingAvailability(true) >= 1 ? CopyCheckResult.OK
                                    : CopyCheckResult.CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE;
                        }
                        return CopyCheckResult.OK;
                    }
                }
            }
            return CopyCheckResult.CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE;
        }

        /**
         * Fetches the manager from the application context on each canCopy call. Being protected,
         * it can be overridden by a subclass to supply a different manager.
         */
        protected DocProcEntitlementManager getDocProcEntitlementManager()
        {
            return ApplicationContextBeanProvider.getBean(DocProcEntitlementManager.class);
        }

        /**
         * Batch form of the entitlement check. It counts how many targets would newly switch
         * doc-proc on and compares that with the remaining entitlements. For example, 2 remaining
         * and 3 qualifying targets with doc-proc off gives 3 > 2, so the result is
         * CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE. Unlike canCopy, it does not exempt disabled or
         * staged targets.
         */
        public static CopyCheckResult canCopyBatch(final Printer source, final List<Printer> targetGroup,
                final DocProcEntitlementManager docProcEntitlementManager,
                final ExtDeviceManager extDeviceManager)
        {
            if (docProcEntitlementManager.isUnlimited(true))
            {
                return CopyCheckResult.OK;
            }
            else if (!source.getAttribDeviceDocProcEnabled())
            {
                return CopyCheckResult.OK;
            }
            else
            {
                final int available = docProcEntitlementManager.getRemainingAvailability(true);

                // A target counts only if it needs a licence, has doc-proc off, and its type is
                // known to extDeviceManager and supports integrated scanning. Targets that already
                // have it on use no new entitlement.
                final long toBeTurnedOn = targetGroup.stream().filter(p ->
                {
                    ExtDeviceType deviceType = extDeviceManager.getDeviceType(p.getDeviceType().getName());
                    return extDeviceManager.isDeviceRequiresLicense(p) &&
                            !p.getAttribDeviceDocProcEnabled() && deviceType != null &&
                            deviceType.supportsIntegratedScanning();
                }).count();
                return (available >= toBeTurnedOn) ? CopyCheckResult.OK
                        : CopyCheckResult.CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE;

            }
        }

    }

    /**
     * Copies the device language option to external devices of a known type. An absent option is
     * written as DEVICE_DEFAULT_LANGUAGE.
     */
    public static class LanguageSelectionCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (!target.isExternalDevice())
            {
                return Collections.emptySet();
            }

            final ExtDeviceType targetExtDeviceType = getExtDeviceType(target);
            if (targetExtDeviceType == null)
            {
                return Collections.emptySet();
            }

            final DeviceLanguageSelectionEnum sourceAttrValueEnabled =
                    source.getAttributes().getEnum("ext-device.language-selection.option",
                            DeviceLanguageSelectionEnum.DEVICE_DEFAULT_LANGUAGE);
            target.getAttributes().setEnum("ext-device.language-selection.option", sourceAttrValueEnabled);

            // Locales are written only when the source has the attribute, so a source without them
            // leaves the target's own locale list in place.
            final Optional<String> sourceAttrValue =
                    source.getAttributes().getString("ext-device.language-selection.locales");
            sourceAttrValue.ifPresent(s -> {target.getAttributes().setString("ext-device.language-selection.locales", s);});
            return Collections.emptySet();
        }
    }

    /**
     * Copies the source's advanced attribute name/value pairs (name in element 0, value in element
     * 1) to external-device targets, skipping names that contain the source type's config
     * namespace.
     */
    public static class AdvancedSettingsCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (!target.isExternalDevice())
            {
                return Collections.emptySet();
            }

            final List<String[]> attribs = PrinterAttributeHelper.filterAttribs(source, null);
            final Attributes<PrinterAttribute> targetAttr = target.getAttributes();
            final ExtDeviceType type = getExtDeviceType(source);
            // With an unknown source type, the namespace is null and every filtered attribute is
            // copied. Otherwise, namespaced entries are left to DeviceSpecificCopier.
            final String deviceSpecificNS = type == null ? null : type.getConfigNamespace();

            for (String[] attrib: attribs)
            {
                if (deviceSpecificNS == null || !attrib[0].contains(deviceSpecificNS))
                {
                    targetAttr.setString(attrib[0], attrib[1]);
                }
            }
            return Collections.emptySet();
        }
    }

    /**
     * Copies namespaced device-specific attributes, and only between printers of the same device
     * type, since the namespace and the copy-safe test come from the source's type.
     */
    public static class DeviceSpecificCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (!source.getDeviceType().equals(target.getDeviceType()))
            {
                return Collections.emptySet();
            }
            final ExtDeviceType type = getExtDeviceType(source);
            // If the source's type is missing from the registry, this throws NullPointerException
            // with the source in the message, instead of copying nothing.
            final String configNs = Objects.requireNonNull(type, "No device type: " + source).getConfigNamespace();
            final List<String[]> attribs = PrinterAttributeHelper.filterAttribs(source, configNs);
            final Attributes<PrinterAttribute> targetAttr = target.getAttributes();

            for (String[] attrib: attribs)
            {
                // Only names the type marks as copy-safe are written; all other namespaced
                // attributes stay as they were on the target.
                if (type.isCopySafeAttrib(attrib[0]))
                {
                    targetAttr.setString(attrib[0], attrib[1]);
                }
            }

            return Collections.emptySet();
        }
    }

    /**
     * Copies the account-confirmation flag, default true, only to external devices whose known
     * type enables account confirmation; the type is looked up twice.
     */
    public static class AccountConfirmCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice() && PrinterCopyHelper.getExtDeviceType(target) != null
                    && PrinterCopyHelper.getExtDeviceType(target).isAccountConfirmation())
            {
                final boolean sourceValue =
                        source.getAttributes().getBoolean("ext-device.show-account-confirmation", true);
                target.getAttributes().setBoolean("ext-device.show-account-confirmation", sourceValue);
            }
            return Collections.emptySet();
        }
    }

    /**
     * For external-device targets, reads the source's authentication options by its id through the
     * manager and saves them onto the target; print queues are skipped.
     */
    public static class DeviceAuthCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            if (target.isExternalDevice())
            {
                extDeviceManager.saveAuthenticationOptions(target, extDeviceManager
                        .getAuthenticationOptions(source.getId()));
            }
            return Collections.emptySet();
        }
    }

    /**
     * Copies the queue confidentiality mode, default DONT_HIDE, only to targets that report
     * confidentiality capability.
     */
    public static class QueueConfidentialityCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            // The log line is written before the capability test, so it appears even when the
            // target ends up not being changed.
            logger.debug("Copying queue confidentiality settings({}) from \"{}\" to \"{}\".",
                    source.getAttributes().getEnum("queue-confidentiality-mode",
                            QueueConfidentialityMode.DONT_HIDE),
                    source.getDisplayName(), target.getDisplayName());

            if (target.isQueueConfidentialityCapable())
            {
                final QueueConfidentialityMode sourceValue =
                        source.getAttributes().getEnum("queue-confidentiality-mode",
                                QueueConfidentialityMode.DONT_HIDE);
                target.getAttributes().setEnum("queue-confidentiality-mode", sourceValue);
            }
            return Collections.emptySet();
        }
    }

    /**
     * Copies compatible redirect queues and the target-overrides flag, but only between two queues
     * in the same direct-printing mode.
     */
    public static class JobRedirectionSettingsCopier implements SettingCopier
    {
        @Override
        public Set<CopyWarning> copy(final Printer source, final Printer target,
                final ExtDeviceManager extDeviceManager, final ConfigManager configManager)
        {
            // A mismatch in either direction returns a single warning and copies nothing.
            if (source.isInDirectPrintingMode() != target.isInDirectPrintingMode())
            {
                return Collections
                        .singleton(CopyWarning.CANNOT_COPY_JOB_REDIRECTION_SETTINGS_BETWEEN_DIRECT_AND_NON_DIRECT_QUEUES);
            }

            // The target's own id is removed so it never lists itself as a redirect queue. For
            // example, source ids [5, 7, 9] copied to target 7 give [5, 9].
            final List<Long> redirectQueueIds = source.getCompatibleRedirectQueueIds().stream()
                    .filter(id -> id != target.getId()).collect(Collectors.toList());
            target.setCompatibleRedirectQueueIds(redirectQueueIds);

            final Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
            final Attributes<PrinterAttribute> targetAttr = target.getAttributes();

            // An absent source value is written as false, so the target's flag is always
            // overwritten.
            boolean sourceValue = sourceAttr.getBoolean(
                    "redirect.target-overrides-settings", false);
            targetAttr.setBoolean("redirect.target-overrides-settings", sourceValue);
            return Collections.emptySet();
        }
    }

    /**
     * Shared by the static nested copiers as well as by copyCost.
     */
    private static final Logger logger = LoggerFactory.getLogger(PrinterCopyHelper.class);

    /**
     * Makes the target's enabled state for one function match the source's, adding or removing it.
     * The caller decides beforehand whether the target's type supports the function.
     */
    private void copyDeviceFunction(final Printer source, final Printer target, final ExtDeviceFunction func)
    {
        if (source.getExtDeviceFunctions().contains(func))
        {
            target.addExtDeviceFunction(func);
        }
        else
        {
            target.removeExtDeviceFunction(func);
        }
    }

    /**
     * Returns false for a printer whose device type is unknown to the registry, so callers never
     * see a null type.
     */
    private boolean isFuncSupported(final Printer printer, final ExtDeviceFunction func)
    {
        ExtDeviceType targetType = getExtDeviceType(printer);
        return (targetType != null && targetType.getSupportedFunctions().contains(func));
    }

    /**
     * Looks the printer's device type name up in the static ExtDeviceTypes registry. The result is
     * null for unregistered types, which each caller here either checks or, in two places, relies
     * on an earlier check for.
     */
    @Nullable
    private static ExtDeviceType getExtDeviceType(final Printer printer)
    {
        return ExtDeviceTypes.getType(printer.getDeviceType().getName());
    }

    /**
     * Copies default cost, charge type and the cost model to any target. Price-line matrix
     * attributes follow only when both printers are external devices of the same type.
     */
    private void copyCost(final Printer source, final Printer target)
    {
        logger.debug("Copying printer cost settings from printer {}", source.getDisplayName());
        target.setDefaultCost(source.getDefaultCost());
        target.setChargeType(source.getChargeType());

        PrintCostModel cm = source.getCostModel();
        cm.save(target);

        boolean sourceAndDestIsDevice = source.isExternalDevice() && target.isExternalDevice();

        Attributes<PrinterAttribute> sourceAttr = source.getAttributes();
        Attributes<PrinterAttribute> targetAttr = target.getAttributes();

        if (sourceAndDestIsDevice && source.getDeviceType().equals(target.getDeviceType()))
        {
            // Try and copy any price line matrix attributes.

            boolean doneCopy = false;
            // Every attribute whose name has the price-line prefix is copied as a string, with ""
            // written for an absent value; no existing target price-line entries are removed.
            for (String attrName: sourceAttr.getNames())
            {
                if (attrName.startsWith("ext-device.price-line."))
                {
                    targetAttr.setString(attrName, sourceAttr.getString(attrName).orElse(""));
                    doneCopy = true;
                }
            }

            if (doneCopy)
            {
                // We did the copy so maybe cost had already been setup.
                // If so the count would be copies, so transfer that too.
                String val = sourceAttr.getString("ext-device.price-line.count").orElse("");
                // For example, a source count of "3" is written as "3"; a blank or absent count
                // leaves this step without a write.
                if (StringUtils.isNotBlank(val))
                {
                    targetAttr.setString("ext-device.price-line.count", val);
                }
            }
        }
    }
}
