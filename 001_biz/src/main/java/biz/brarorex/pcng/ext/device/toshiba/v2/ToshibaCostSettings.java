/*
 * Holds five per-page costs for one device and account: grayscale and color at a small and a large
 * reference paper size, plus scan. They are either passed in directly or derived from the
 * ExtDeviceAPI. The API-driven constructor zeroes every cost first. It fills the copy costs only
 * when the device reports COPIER and the scan cost only when it reports SCANNER, so an absent
 * function leaves its costs at 0. Copy costs come from four calculatePageCost calls using
 * reference sizes and a duplex flag read from device config, and the scan cost comes from the SCAN
 * job cost model. equals and hashCode compare all five costs bit for bit.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.JobType;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cost settings specific to Toshiba MFD's.
 */
public class ToshibaCostSettings {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaCostSettings.class);

    /**
     * Threshold below which a value from the scan cost model counts as unset. For example, a
     * volume cost of 0.00000005 is treated as not set, so the plain cost per page is used instead.
     */
    static final double DELTA = 0.0000001;    // estimated cost calculation must be above this amount to use

    /**
     * Small and large mean the limit reference paper sizes chosen in calculateCopyCosts, not the
     * sizes of any actual job.
     */
    private double grayscaleSmallCostPerPage;
    private double grayscaleLargeCostPerPage;
    private double colorSmallCostPerPage;
    private double colorLargeCostPerPage;
    private double scanCostPerPage;

    /**
     * Stores the given costs exactly as passed, with no range checks, so negative or NaN values
     * are kept.
     */
    public ToshibaCostSettings(double grayscaleSmallCostPerPage, double grayscaleLargeCostPerPage,
                               double colorSmallCostPerPage, double colorLargeCostPerPage,
                               double scanCostPerPage) {
        this.grayscaleSmallCostPerPage = grayscaleSmallCostPerPage;
        this.grayscaleLargeCostPerPage = grayscaleLargeCostPerPage;
        this.colorSmallCostPerPage = colorSmallCostPerPage;
        this.colorLargeCostPerPage = colorLargeCostPerPage;
        this.scanCostPerPage = scanCostPerPage;
    }

    /* Copy costs are set based on the cost for a given grayscale/color/size limit reference */
    public ToshibaCostSettings(final ExtDeviceAPI api, final ToshibaDeviceManager manager,
                               final long deviceId, final String userName, final Long acctId) {
        Set<ExtDeviceFunction> deviceFunctions = api.getDeviceFunctions(deviceId);

        // Every cost starts at 0, so a device lacking the copier or scanner function still yields
        // a complete object with zero costs for what it lacks.
        grayscaleSmallCostPerPage = 0d;
        grayscaleLargeCostPerPage = 0d;
        colorSmallCostPerPage = 0d;
        colorLargeCostPerPage = 0d;
        scanCostPerPage = 0d;

        if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {
            calculateCopyCosts(manager, deviceId, api, userName, acctId);
        }

        if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
            calculateScanCosts(api, deviceId, userName, acctId);
        }
    }

    /**
     * Reads the large and small limit reference paper sizes and the duplex flag from device
     * config, then prices the four grayscale/color by small/large combinations with the same
     * duplex flag.
     */
    private void calculateCopyCosts(final ToshibaDeviceManager manager, final long deviceId,
                                    final ExtDeviceAPI api, final String userName, final Long acctId) {
        String limitRefLargeConfig = manager.getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_QUOTA_LARGE_PAPER_SIZE);
        PaperSizeEnum limitReferenceLargePaperSizeEnum = PaperSizeEnum.findMatchingSize(limitRefLargeConfig);
        // A CUSTOM match is replaced with A3, so the large reference passed to calculatePageCost
        // is always a named size.
        if (limitReferenceLargePaperSizeEnum == PaperSizeEnum.CUSTOM) {
            limitReferenceLargePaperSizeEnum = PaperSizeEnum.A3;
        }

        String limitRefSmallConfig = manager.getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_QUOTA_SMALL_PAPER_SIZE);
        PaperSizeEnum limitReferenceSmallPaperSizeEnum = PaperSizeEnum.findMatchingSize(limitRefSmallConfig);
        // Likewise, a CUSTOM small reference falls back to A4.
        if (limitReferenceSmallPaperSizeEnum == PaperSizeEnum.CUSTOM) {
            limitReferenceSmallPaperSizeEnum = PaperSizeEnum.A4;
        }

        String refDuplexConfig = manager.getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_QUOTA_DUPLEX);
        // Only "Y" in any case enables duplex; null, blank or any other value means simplex. For
        // example, "y" gives true and "Yes" gives false.
        boolean limitReferenceDuplex = StringUtils.equalsIgnoreCase("Y", refDuplexConfig);

        logger.debug("Limit reference small size is: {}, large size is: {}, duplex: {}",
                new Object[] { limitReferenceSmallPaperSizeEnum, limitReferenceLargePaperSizeEnum, limitReferenceDuplex });

        // Calculate grayscale small paper cost
        double newGrayscaleSmallCostPerPage = api.calculatePageCost(deviceId,
                userName, acctId, limitReferenceSmallPaperSizeEnum,
                true, limitReferenceDuplex);

        // Calculate grayscale large paper cost
        double newGrayscaleLargeCostPerPage = api.calculatePageCost(deviceId,
                userName, acctId, limitReferenceLargePaperSizeEnum,
                true, limitReferenceDuplex);

        // Calculate color small paper cost
        double newColorSmallCostPerPage = api.calculatePageCost(deviceId,
                userName, acctId, limitReferenceSmallPaperSizeEnum,
                false, limitReferenceDuplex);

        // Calculate color large paper cost
        double newColorLargeCostPerPage = api.calculatePageCost(deviceId,
                userName, acctId, limitReferenceLargePaperSizeEnum,
                false, limitReferenceDuplex);

        // All four results are computed before any field is written, so if one calculatePageCost
        // call throws, no copy cost is partly updated and the fields keep the zeros set by the
        // constructor.
        grayscaleSmallCostPerPage = newGrayscaleSmallCostPerPage;
        grayscaleLargeCostPerPage = newGrayscaleLargeCostPerPage;
        colorSmallCostPerPage = newColorSmallCostPerPage;
        colorLargeCostPerPage = newColorLargeCostPerPage;

        logger.debug("Setting copy costs: {} - bwSmallCost: {} bwLargeCost: {} " +
                        "colorSmallCost: {} colorLargeCost: {}",
                userName, grayscaleSmallCostPerPage, grayscaleLargeCostPerPage,
                colorSmallCostPerPage, colorLargeCostPerPage);
    }

    /**
     * Picks one per-page scan cost from the SCAN cost model. It uses the plain cost when the
     * volume cost is under DELTA, the volume cost when only the plain cost is under DELTA, and
     * otherwise the lower of the two. Examples: plain 0.10 and volume 0 gives 0.10; plain 0 and
     * volume 0.08 gives 0.08; plain 0.10 and volume 0.08 gives 0.08.
     */
    private void calculateScanCosts(final ExtDeviceAPI api, final long deviceId, final String userName, final Long acctId) {
        PerPageCostModel costModel = api.getJobCostModel(deviceId, userName, acctId, JobType.SCAN);

        double newScanCostPerPage;

        // Use whichever of Cost Per Page and Volume Cost is set, or the lower one if both are
        if ((costModel.getVolumeCostPerPage() < DELTA)) {
            // use Cost Per Page
            newScanCostPerPage = costModel.getCostPerPage();
        } else {
            // Reached only when a volume cost is set, so this decides between the volume cost
            // alone and the minimum of both.
            if (costModel.getCostPerPage() < DELTA) {
                newScanCostPerPage = costModel.getVolumeCostPerPage();
            } else {
                newScanCostPerPage = Math.min(costModel.getCostPerPage(), costModel.getVolumeCostPerPage());
            }
        }

        logger.debug("scan cost model: {}", costModel);

        scanCostPerPage = newScanCostPerPage;

        logger.debug("Setting scan limits on user: {} cost: {}", userName, scanCostPerPage);
    }

    /**
     * The getters return the stored costs, which are 0 for any function the device did not report
     * when the object was built from the API.
     */
    public double getGrayscaleSmallCostPerPage() {
        return grayscaleSmallCostPerPage;
    }

    public double getGrayscaleLargeCostPerPage() {
        return grayscaleLargeCostPerPage;
    }

    public double getColorSmallCostPerPage() {
        return colorSmallCostPerPage;
    }

    public double getColorLargeCostPerPage() {
        return colorLargeCostPerPage;
    }

    public double getScanCostPerPage() {
        return scanCostPerPage;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each double, and Double.hashCode is derived from doubleToLongBits, so
        // this hash agrees with the bitwise comparison in equals.
        return Objects.hash(grayscaleSmallCostPerPage, grayscaleLargeCostPerPage,
                colorSmallCostPerPage, colorLargeCostPerPage, scanCostPerPage);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ToshibaCostSettings other = (ToshibaCostSettings) obj;
        // Comparing raw bits rather than using == makes NaN equal to NaN and 0.0 unequal to -0.0,
        // which keeps equals consistent with hashCode.
        if (Double.doubleToLongBits(this.grayscaleSmallCostPerPage) !=
                Double.doubleToLongBits(other.grayscaleSmallCostPerPage)) {
            return false;
        }
        if (Double.doubleToLongBits(this.grayscaleLargeCostPerPage) !=
                Double.doubleToLongBits(other.grayscaleLargeCostPerPage)) {
            return false;
        }
        if (Double.doubleToLongBits(this.colorSmallCostPerPage) !=
                Double.doubleToLongBits(other.colorSmallCostPerPage)) {
            return false;
        }
        if (Double.doubleToLongBits(this.colorLargeCostPerPage) !=
                Double.doubleToLongBits(other.colorLargeCostPerPage)) {
            return false;
        }
        return Double.doubleToLongBits(this.scanCostPerPage) == Double.doubleToLongBits(other.scanCostPerPage);
    }

    @Override
    public String toString() {
        return "ToshibaCostSettings{"
                + "grayscaleSmall=" + this.grayscaleSmallCostPerPage
                + ", grayscaleLarge=" + this.grayscaleLargeCostPerPage
                + ", colorSmall=" + this.colorSmallCostPerPage
                + ", colorLarge=" + this.colorLargeCostPerPage
                + ", scan=" + this.scanCostPerPage + '}';
    }
}
