/*
 * Holds five per-page costs for one user and account on a device: grayscale and color copying at a
 * small and a large reference paper size, plus scanning. The explicit constructor stores given
 * values. The other constructor starts every cost at zero, then asks the device API for copy costs
 * only if the device has the copier function, and for the scan cost only if it has the scanner
 * function. Copy costs come from the device's limit reference configuration, and the scan cost
 * from the scan job cost model. Instances compare and hash by all five values.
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

public class ToshibaCostSettings {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaCostSettings.class);

    /**
     * Threshold below which a scan cost model rate counts as zero in calculateScanCosts; negative
     * rates fall under it as well.
     */
    static final double DELTA = 0.0000001;

    private double grayscaleSmallCostPerPage;
    private double grayscaleLargeCostPerPage;

    private double colorSmallCostPerPage;
    private double colorLargeCostPerPage;

    private double scanCostPerPage;

    /**
     * Stores the five costs exactly as given, with no check on sign or range.
     */
    public ToshibaCostSettings(final double grayscaleSmallCostPerPage, final double grayscaleLargeCostPerPage, final double colorSmallCostPerPage, final double colorLargeCostPerPage,
            final double scanCostPerPage) {
        this.grayscaleSmallCostPerPage = grayscaleSmallCostPerPage;
        this.grayscaleLargeCostPerPage = grayscaleLargeCostPerPage;
        this.colorSmallCostPerPage = colorSmallCostPerPage;
        this.colorLargeCostPerPage = colorLargeCostPerPage;
        this.scanCostPerPage = scanCostPerPage;
    }

    public ToshibaCostSettings(final ExtDeviceAPI api, final ToshibaDeviceManager manager, final long deviceId, final String userName, final Long acctId) {
        final Set<ExtDeviceFunction> deviceFunctions = api.getDeviceFunctions(deviceId);

        // Zero is the result for any function the device lacks, so a device without the copier
        // function reports zero for all four copy costs.
        this.grayscaleSmallCostPerPage = 0;
        this.grayscaleLargeCostPerPage = 0;
        this.colorSmallCostPerPage = 0;
        this.colorLargeCostPerPage = 0;
        this.scanCostPerPage = 0;

        // The copy and scan steps set separate fields, so running one before the other does not
        // change the result.
        if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {
            calculateCopyCosts(manager, deviceId, api, userName, acctId);
        }

        if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
            calculateScanCosts(api, deviceId, userName, acctId);
        }
    }

    /**
     * Reads the small and large reference paper sizes and the duplex flag from the device
     * configuration. It then makes four calculatePageCost calls that differ only in paper size and
     * in the fifth argument, which is true for the two grayscale fields and false for the two
     * color fields.
     */
    private void calculateCopyCosts(final ToshibaDeviceManager manager, final long deviceId, final ExtDeviceAPI api, final String userName, final Long acctId) {
        // The paper size configs for the copy device function query copy costs per small/large limit reference
        String limitRefLargeConfig = manager.getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_QUOTA_LARGE_PAPER_SIZE);
        PaperSizeEnum limitReferenceLargePaperSizeEnum = PaperSizeEnum.findMatchingSize(limitRefLargeConfig);
        // A large size that resolves to CUSTOM falls back to A3, so the large costs are always
        // priced on a standard size.
        if (limitReferenceLargePaperSizeEnum == PaperSizeEnum.CUSTOM) {
            limitReferenceLargePaperSizeEnum = PaperSizeEnum.A3;
        }
        String limitRefSmallConfig = manager.getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_QUOTA_SMALL_PAPER_SIZE);
        PaperSizeEnum limitReferenceSmallPaperSizeEnum = PaperSizeEnum.findMatchingSize(limitRefSmallConfig);
        // Likewise, a CUSTOM small size falls back to A4.
        if (limitReferenceSmallPaperSizeEnum == PaperSizeEnum.CUSTOM) {
            limitReferenceSmallPaperSizeEnum = PaperSizeEnum.A4;
        }
        // The duplex settings for the copy device function query duplex costs
        String refDuplexConfig = manager.getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_QUOTA_DUPLEX);
        // Only "Y", in any letter case, turns duplex on; a null or any other value gives simplex.
        boolean limitReferenceDuplex = StringUtils.equalsIgnoreCase("Y", refDuplexConfig);

        logger.debug("Limit reference small size is: {}, large size is: {}, duplex: {}", limitReferenceSmallPaperSizeEnum, limitReferenceLargePaperSizeEnum, limitReferenceDuplex);
        this.grayscaleSmallCostPerPage = api.calculatePageCost(deviceId, userName, acctId, limitReferenceSmallPaperSizeEnum, true, limitReferenceDuplex);
        this.grayscaleLargeCostPerPage = api.calculatePageCost(deviceId, userName, acctId, limitReferenceLargePaperSizeEnum, true, limitReferenceDuplex);
        this.colorSmallCostPerPage = api.calculatePageCost(deviceId, userName, acctId, limitReferenceSmallPaperSizeEnum, false, limitReferenceDuplex);
        this.colorLargeCostPerPage = api.calculatePageCost(deviceId, userName, acctId, limitReferenceLargePaperSizeEnum, false, limitReferenceDuplex);

        logger.debug("Setting copy costs: {} - bwSmallCost: {} bwLargeCost: {} colorSmallCost: {} colorLargeCost: {}", userName, this.grayscaleSmallCostPerPage, this.grayscaleLargeCostPerPage,
                this.colorSmallCostPerPage, this.colorLargeCostPerPage);
    }

    /**
     * Sets the scan cost from the scan job cost model, ignoring whichever of its two rates is
     * under DELTA. For example, cost 0.10 with volume cost 0.05 gives 0.05, and cost 0.10 with
     * volume cost 0 gives 0.10. If both rates are under DELTA, the plain cost is used.
     */
    private void calculateScanCosts(final ExtDeviceAPI api, final long deviceId, final String userName, final Long acctId) {
        PerPageCostModel costModel = api.getJobCostModel(deviceId, userName, acctId, JobType.SCAN);
        if (costModel.getVolumeCostPerPage() < DELTA) {
            scanCostPerPage = costModel.getCostPerPage();
        } else if (costModel.getCostPerPage() < DELTA) {
            scanCostPerPage = costModel.getVolumeCostPerPage();
        } else {
            // When both rates are set, the cheaper one wins.
            scanCostPerPage = Math.min(costModel.getCostPerPage(), costModel.getVolumeCostPerPage());
        }

        logger.debug("scan cost model: {}", costModel);
        logger.debug("Setting scan limits on user: {} cost: {}", userName, scanCostPerPage);
    }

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
        // Hashes the same five values that equals compares. Objects.hash boxes them as Double,
        // whose hash is built from doubleToLongBits, so it agrees with equals.
        return Objects.hash(grayscaleSmallCostPerPage, grayscaleLargeCostPerPage, colorSmallCostPerPage, colorLargeCostPerPage, scanCostPerPage);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final ToshibaCostSettings other = (ToshibaCostSettings) obj;
        // Comparing raw bits rather than using == makes NaN equal to NaN and keeps 0.0 and -0.0
        // distinct, which matches Double.hashCode.
        if (Double.doubleToLongBits(grayscaleSmallCostPerPage) != Double.doubleToLongBits(other.grayscaleSmallCostPerPage)) {
            return false;
        } else if (Double.doubleToLongBits(grayscaleLargeCostPerPage) != Double.doubleToLongBits(other.grayscaleLargeCostPerPage)) {
            return false;
        } else if (Double.doubleToLongBits(colorSmallCostPerPage) != Double.doubleToLongBits(other.colorSmallCostPerPage)) {
            return false;
        } else if (Double.doubleToLongBits(colorLargeCostPerPage) != Double.doubleToLongBits(other.colorLargeCostPerPage)) {
            return false;
        } else if (Double.doubleToLongBits(scanCostPerPage) != Double.doubleToLongBits(other.scanCostPerPage)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ToshibaCostSettings{grayscaleSmall=" + grayscaleSmallCostPerPage + ", grayscaleLarge=" + grayscaleLargeCostPerPage + ", colorSmall=" + colorSmallCostPerPage
                + ", colorLarge=" + colorLargeCostPerPage + ", scan=" + scanCostPerPage + "}";
    }

}
