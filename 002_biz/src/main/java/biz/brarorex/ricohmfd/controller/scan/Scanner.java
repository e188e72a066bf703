/*
 * Defines what the controller needs from a scan device. It can start a job for a scan action, then
 * finalise, resume, cancel and clean up stopped jobs. It also reports the scan source,
 * capabilities and status.
 */
package biz.brarorex.ricohmfd.controller.scan;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.ricohmfd.device.scan.ScannerStatus;

import jp.co.velralio.dsdk.function.scan.ScanException;
import jp.co.velralio.dsdk.function.scan.attribute.ScanAttributeException;

public interface Scanner {

	void start(ScanAction scanAction) throws ScanException, ScanAttributeException;

	void finaliseStoppedJob();

	void resumeStoppedJob();

	void cancel();

	void cleanup();

	boolean isScanJobFromFeeder();

	boolean isScanJobFromPlaten();

	ScannerCapabilities getCapabilities();

	ScannerStatus getStatus();

}
