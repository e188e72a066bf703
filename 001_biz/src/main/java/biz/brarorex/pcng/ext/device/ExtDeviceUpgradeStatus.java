/*
 * Mutable, serializable holder showing whether an upgrade is running and its latest result. The
 * result is null before any result is set and after clearResult.
 */
package biz.brarorex.pcng.ext.device;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ExtDeviceUpgradeStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean isRunning = false;

	private ExtDeviceUpgradeResult upgradeResult = null;

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean running) {
		isRunning = running;
	}

	@Nullable
	public ExtDeviceUpgradeResult getUpgradeResult() {
		return upgradeResult;
	}

	public void setUpgradeResult(ExtDeviceUpgradeResult upgradeResult) {
		this.upgradeResult = upgradeResult;
	}

	/**
	 * Clears only the result. The running flag is left as it was.
	 */
	public void clearResult() {
		this.upgradeResult = null;
	}
}
