/*
 * Implements the licensing checks without any license data. The support ID is a fixed placeholder,
 * initialisation does nothing, and every module is reported as enabled. Device checks are passed
 * to LicenseUtils along with the injected printer manager.
 */
package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.service.LicenseHelper;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * This class is only registered when the siteServer Spring profile is active.
 */
@Profile("siteServer")
public class LicenseHelperOffline implements LicenseHelper {

	private static final Logger logger = LoggerFactory.getLogger(LicenseHelperOffline.class);

	/**
	 * Set through setPrinterManager and null until then; isDeviceLicensed hands it on unchanged.
	 */
	private PrinterManager _printerManager;

	public LicenseHelperOffline() {
	}

	@Override
	public String getSupportId() {
		logger.debug("Unable to get support ID");
		return "unknown";
	}

    @Override
    public void initialiseLicensing() {
        logger.debug("Skipping license initialisation");
    }

    @Override
	public boolean isModuleEnabled(ApplicationModuleEnum module) {
        logger.debug("Automatically allowing module {}", module);
		return true;
	}

    @Override
    public boolean isDeviceLicensed(long deviceId) {
		return LicenseUtils.isDeviceLicensed(getPrinterManager(), deviceId);
    }

	public PrinterManager getPrinterManager() {
		return _printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}
}
