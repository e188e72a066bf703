package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class responsible for holding stats that tracks how much of the release station
 * features are being used by users
 *
 */
@Service
public class ReleaseStationFeatureStats {

	private static final Logger logger = LoggerFactory.getLogger(ReleaseStationFeatureStats.class);

	private final ConfigManager configManager;

	@Autowired
	public ReleaseStationFeatureStats(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * Updates number of pages changed to grayscale.
	 *
	 * @param pages number of pages changed to grayscale.
	 */
	@Transactional
	public void updatePagesChangedToGrayscale(int pages) {
		// Read-modify-write on a stored config value; the transaction keeps the read and the write
		// together, and a negative count lowers the total.
		configManager.setInteger("print.stats.total.pages.converted.grayscale.settings.chps",
				configManager.getInteger("print.stats.total.pages.converted.grayscale.settings.chps") + pages);
	}

	/**
	 * Updates number of saved sheets duplexing.
	 *
	 * @param sheets number of saved sheets duplexing.
	 */
	@Transactional
	public void updateSheetsSavedFromChangeToDuplex(int sheets) {
		// Same pattern as the grayscale counter: the stored total grows by the given number of
		// sheets.
		configManager.setInteger("print.stats.total.sheets.saved.duplex.settings.chps",
				configManager.getInteger("print.stats.total.sheets.saved.duplex.settings.chps") + sheets);
	}


	/**
	 * Updates the total number of jobs that had account selection done on the release station
	 * and the total number of jobs that came through the mobility account selection option.
	 *
	 * @param printEvent The {@link PrintEvent} that had account selection done.
	 */
	@Transactional
	public void updateAccountSelectionStats(PrintEvent printEvent) {
		// The total is raised for every event, so it always includes the mobility jobs counted
		// below.
		int totalCount = configManager.getInteger("print.stats.total.jobs.release-station-account-selection") + 1;

		logger.debug("Updating total account selection job stats to {}", totalCount);
		configManager.setInteger("print.stats.total.jobs.release-station-account-selection", totalCount);

		if (printEvent.isMobilityPrintJob()) {
			// Mobility jobs are a subset of the total and are also counted in it.
			int mobilityCount = configManager.getInteger("print.stats.total.jobs.release-station-account-selection.mobility") + 1;

			logger.debug("Updating mobility account selection job stats to {}", mobilityCount);
			configManager.setInteger("print.stats.total.jobs.release-station-account-selection.mobility", mobilityCount);
		}
	}

	@Transactional(readOnly = true)
	public int getNumberOfReleaseStationAccountSelectionMobilityJobs() {
		return configManager.getInteger("print.stats.total.jobs.release-station-account-selection.mobility");
	}

	@Transactional(readOnly = true)
	public int getNumberOfReleaseStationAccountSelectionJobs() {
		return configManager.getInteger("print.stats.total.jobs.release-station-account-selection");
	}
}
