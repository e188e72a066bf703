/*
 * Takes a one-time snapshot of scan action statistics for call-home reporting: all work happens in
 * the constructor, and every getter returns a stored value. Counts by type come from
 * ScanActionManager.countScanActions with a type filter. Per-feature counts come from streaming
 * the full list returned by getAllScanActions. Fax usage counts and the deskew and despeckle
 * switches are read from ConfigManager keys. The values do not follow later changes to scan
 * actions or settings, so fresh numbers need a new instance.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;

import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts relating to scan actions for call home.
 */
public final class ScanActionCallHome {

    private static final Logger logger = LoggerFactory.getLogger(ScanActionCallHome.class);

    // Counts of SAs
    private final int scanActionsAll;
    private final int scanActionsEmail;
    private final int scanActionsFolder;
    private final int scanActionsCloud;
    private final int scanActionsFaxFixed;
    private final int scanActionsFaxManual;
    // Counts of fax action usages
    private final int scanActionsFaxFixedUsage;
    private final int scanActionsFaxManualUsage;
    // Counts of SA fields; general
    private final long scanActionsWithOCR;
    /**
     * The feature counts are long because Stream.count returns long, while the type counts keep
     * the int values stored from countScanActions.
     */
    private final long scanActionsWithPdfA;
    private final long scanActionsWithBlankPageSplitting;
    private final long scanActionsWithBlankPageRemoval;
    private final long scanActionsWithNPageSplitting;
    /**
     * Deskew and despeckle are global settings, so these fields hold either the total scan action
     * count or zero, never a per-action count.
     */
    private final int scanActionsWithDeskew;
    private final int scanActionsWithDespeckle;
    // An aggregate string of fax providers configured in the scan actions
    private final String scanActionsFaxProviders;

    public ScanActionCallHome(ScanActionManager scanActionManager, ConfigManager configManager) {
        // Loaded once and reused for the fax provider string and for all five feature counts.
        final List<ScanAction> allScanActions = scanActionManager.getAllScanActions();

        // Counts of SAs
        scanActionsAll = scanActionManager.countScanActions(new ScanActionListFilter());
        // The email and folder counts use predefined groups of types, while the cloud count and
        // both fax counts each filter on a single type.
        scanActionsEmail = scanActionManager.countScanActions(new ScanActionListFilter(ScanActionTypeEnum.EMAIL_TYPE_SCAN_ACTIONS));
        scanActionsFolder = scanActionManager.countScanActions(new ScanActionListFilter(ScanActionTypeEnum.COPY_TYPE_SCAN_ACTIONS));
        scanActionsCloud = scanActionManager.countScanActions(new ScanActionListFilter(ImmutableSet.of(ScanActionTypeEnum.CLOUD)));
        scanActionsFaxFixed = scanActionManager.countScanActions(new ScanActionListFilter(ImmutableSet.of(ScanActionTypeEnum.FAX_FIXED)));
        scanActionsFaxManual = scanActionManager.countScanActions(new ScanActionListFilter(ImmutableSet.of(ScanActionTypeEnum.FAX_MANUAL)));
        // Counts of fax action usages
        scanActionsFaxFixedUsage = configManager.getInteger("system.scan.fax.fixed.counts");
        // Like the fixed-fax figure above, this usage value is a stored config integer, not a
        // count of scan actions.
        scanActionsFaxManualUsage = configManager.getInteger("system.scan.fax.manual.counts");

        // One aggregate string is built from the same list, in whatever format ScanActionUtils
        // produces.
        scanActionsFaxProviders = ScanActionUtils.getFaxProvidersListForCallHome(allScanActions);

        // Counts of SA fields
        if (allScanActions.isEmpty()) {
            // Every final field must be assigned on both branches. With an empty list all five
            // feature counts are zero, which is what the streams would also return.
            scanActionsWithOCR = 0;
            scanActionsWithPdfA = 0;
            scanActionsWithBlankPageSplitting = 0;
            scanActionsWithBlankPageRemoval = 0;
            scanActionsWithNPageSplitting = 0;
        } else {
            // Each feature is counted in its own pass over the list, so an action with several
            // features enabled adds one to each matching total. For example, with 10 actions where
            // 4 support OCR and 2 of those also enable PDF/A, OCR is 4 and PdfA is 2.
            scanActionsWithOCR = allScanActions.stream()
                    .filter(ScanAction::isOcrSupported)
                    .count();
            scanActionsWithBlankPageSplitting = allScanActions.stream()
                    .filter(ScanAction::isSplitOnBlankEnabled)
                    .count();
            scanActionsWithBlankPageRemoval = allScanActions.stream()
                    .filter(ScanAction::isRemoveBlankPagesEnabled)
                    .count();
            scanActionsWithNPageSplitting = allScanActions.stream()
                    .filter(ScanAction::isSplitByPageEnabled)
                    .count();
            scanActionsWithPdfA = allScanActions.stream()
                    .filter(ScanAction::isPdfAEnabled)
                    .count();
        }
        // Counts of SA fields - these are global settings
        scanActionsWithDeskew = configManager.getBoolean("system.scan.docproc.deskew") ? scanActionsAll : 0;
        // Example: with 12 scan actions, deskew on and despeckle off, deskew reports 12 and
        // despeckle reports 0.
        scanActionsWithDespeckle = configManager.getBoolean("system.scan.docproc.despeckle") ? scanActionsAll : 0;
    }

    public String getScanActionsFaxProviders() {
        return scanActionsFaxProviders;
    }

    public int getScanActionsAll() {
        return scanActionsAll;
    }

    public int getScanActionsEmail() {
        return scanActionsEmail;
    }

    public int getScanActionsFolder() {
        return scanActionsFolder;
    }

    public int getScanActionsCloud() {
        return scanActionsCloud;
    }

    public int getScanActionsFaxFixed() {
        return scanActionsFaxFixed;
    }

    public int getScanActionsFaxFixedUsage() {
        return scanActionsFaxFixedUsage;
    }

    public int getScanActionsFaxManual() {
        return scanActionsFaxManual;
    }

    public int getScanActionsFaxManualUsage() {
        return scanActionsFaxManualUsage;
    }

    public long getScanActionsWithOCR() {
        return scanActionsWithOCR;
    }

    public long getScanActionsWithPdfA() {
        return scanActionsWithPdfA;
    }

    public long getScanActionsWithBlankPageSplitting() {
        return scanActionsWithBlankPageSplitting;
    }

    public long getScanActionsWithBlankPageRemoval() {
        return scanActionsWithBlankPageRemoval;
    }

    public long getScanActionsWithNPageSplitting() {
        return scanActionsWithNPageSplitting;
    }

    public int getScanActionsWithDeskew() {
        return scanActionsWithDeskew;
    }

    public int getScanActionsWithDespeckle() {
        return scanActionsWithDespeckle;
    }
}
