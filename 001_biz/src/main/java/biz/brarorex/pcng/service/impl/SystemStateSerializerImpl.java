/*
 * Saves and restores the state of six components with Java serialization, one file pair per
 * component under the internal state path's "systemstate" directory. A save writes ".new.ser" and
 * then replaces ".curr.ser" with it. A restore prefers ".curr.ser" and falls back to ".new.ser".
 * Both public methods are synchronized, so saves and restores never interleave on these files or
 * on the excluded-target list.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.HeldJobManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.SystemStateSerializable;
import biz.brarorex.pcng.service.SystemStateSerializer;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.WebPrintManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStateSerializerImpl implements SystemStateSerializer {
	
	private static final Logger logger = LoggerFactory.getLogger(SystemStateSerializerImpl.class);

	private static final String SYSTEM_STATE_DIR = "systemstate";
	
	private static final String CURR_SUFFIX = ".curr.ser";
	private static final String NEW_SUFFIX = ".new.ser";

	private AuthenticationPrintEventManager _authenticationPrintEventManager;
	private PrintEventOperationsManager _printEventOperationsManager;
	private HeldJobManager _heldJobManager;
	private UserPrintEventManager _userPrintEventManager;
	private WebPrintManager _webPrintManager;
	private ExtDeviceIntegrationAPI _extDeviceApi;

	/**
	 * Targets whose save failed are added here and skipped by every later save for this instance's
	 * lifetime. Restore does not consult this list.
	 */
	private final List<SystemStateSerializable> _excludedTargets = new ArrayList<>();

	/**
	 * The array order fixes the save and restore order. Every setter must be called first, since a
	 * null entry throws inside the loop and the outer catch then ends the whole pass.
	 */
	private SystemStateSerializable[] getSerializableTargets() {
		return new SystemStateSerializable[] {
				_authenticationPrintEventManager,
				_userPrintEventManager,
				_printEventOperationsManager,
				_heldJobManager,
				_webPrintManager,
				_extDeviceApi };
	}

	@Override
	public synchronized void saveSystemState() {
		try {
			File stateDir = getStateDir();
			logger.debug("Saving system state to: {}", stateDir.getAbsolutePath());
			StringBuilder times = new StringBuilder();

			long start = System.currentTimeMillis();

			for (SystemStateSerializable target : getSerializableTargets()) {
				if (_excludedTargets.contains(target)) {
					logger.debug("Excluding target {} due to prior error", target.getStateName());
					continue;
				}
				long targetStart = System.currentTimeMillis();
				saveSystemState(stateDir, target);
				long targetElapsed = System.currentTimeMillis() - targetStart;
				times.append(", ").append(target.getStateName()).append(": ").append(targetElapsed).append("ms");
			}

			long elapsed = System.currentTimeMillis() - start;
			logger.debug("Saved system state in {}ms{}", elapsed, times.toString());
			
		} catch (Exception e) {
			// Only failures outside the per-target IOException handling reach here, and they
			// abandon the remaining targets.
			logger.error("Fatal exception in saveSystemState: {}", e.getMessage(), e);
		}
	}
	
	@Override
	public synchronized void restoreSystemState() {
		try {
			File stateDir = getStateDir();
			logger.debug("Restoring system state from: {}", stateDir.getAbsolutePath());
			StringBuilder times = new StringBuilder();
			
			long start = System.currentTimeMillis();
			
			for (SystemStateSerializable target : getSerializableTargets()) {
				long targetStart = System.currentTimeMillis();
				restoreSystemState(stateDir, target);
				long targetElapsed = System.currentTimeMillis() - targetStart;
				times.append(", ").append(target.getStateName()).append(": ").append(targetElapsed).append("ms");
			}
			
			long elapsed = System.currentTimeMillis() - start;
			logger.debug("Restored system state in {}ms{}", elapsed, times.toString());
			
		} catch (Exception e) {
			logger.error("Fatal exception in restoreSystemState: {}", e.getMessage(), e);
		}
	}

	private void saveSystemState(File stateDir, SystemStateSerializable target) {
		final File newFile = new File(stateDir, target.getStateName() + NEW_SUFFIX);
		final File currFile = new File(stateDir, target.getStateName() + CURR_SUFFIX);

		// Closing the stream at the end of the try flushes the buffered output before the file is
		// moved.
		try (ObjectOutputStream ostream = openOutputStream(newFile)) {
			target.saveState(ostream);
			
		} catch (IOException e) {
			logger.error("Unable to save system state to {}: {}", newFile.getName(), e, e);
			// After an IOException, both files are deleted, so a later restore cannot load older
			// state for a target that will no longer be saved.
			_excludedTargets.add(target);
			FileUtils.deleteQuietly(newFile);
			FileUtils.deleteQuietly(currFile);
			return;
		}
		
		//If we get here was successful saving the new file
		//So remove the prior curr file, if any
		FileUtils.deleteQuietly(currFile); 
		
		try {
			//Then move the newly saved file to the current file
			if (newFile.exists()) {
				FileUtils.moveFile(newFile, currFile);
			}
			
		} catch (IOException e) {
			logger.error("Unable to move system state file: {} to {}. Error: {}", newFile.getName(), currFile.getName(), String.valueOf(e));
		}
	}
	
	private void restoreSystemState(File stateDir, SystemStateSerializable target) {

		final File newFile = new File(stateDir, target.getStateName() + NEW_SUFFIX);
		final File currFile = new File(stateDir, target.getStateName() + CURR_SUFFIX);

		// The current file wins. The new file is used only when no current file exists, such as
		// after a failed move.
		if (currFile.exists()) {
			restoreState(currFile, target);
			
		} else if (newFile.exists()) {
			restoreState(newFile, target);
			
		} else {
			//Not an error. We just don't have any state to restore.
			logger.debug("No saved system state available for {}", target.getStateName());
		}
	}
	
	private void restoreState(File stateFile, SystemStateSerializable target) {
		try (ObjectInputStream istream = openInputStream(stateFile)) {
			target.restoreState(istream);
			
		} catch (Exception e) {
			// A restore failure is only logged, and the loop continues with the next target.
			logger.error("Unable to restore system state from {}: {}", stateFile.getName(), e, e);
		}
	}

	private static ObjectOutputStream openOutputStream(File stateFile) throws IOException {
		// FileUtils.openOutputStream creates missing parent directories, so the state directory
		// does not need to exist beforehand.
		return new ObjectOutputStream(new BufferedOutputStream(	FileUtils.openOutputStream(stateFile)));
	}
	
	private static ObjectInputStream openInputStream(File stateFile) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(FileUtils.openInputStream(stateFile)));
	}

	private File getStateDir() {
		return new File(ServerConfig.getInstance().getInternalStatePath(), SYSTEM_STATE_DIR);
	}

	public void setAuthenticationPrintEventManager(AuthenticationPrintEventManager authenticationPrintEventManager) {
		_authenticationPrintEventManager = authenticationPrintEventManager;
	}

	public void setPrintEventOperationsManager(PrintEventOperationsManager printEventOperationsManager) {
		_printEventOperationsManager = printEventOperationsManager;
	}

	public void setHeldJobManager(HeldJobManager heldJobManager) {
		_heldJobManager = heldJobManager;
	}

	public void setUserPrintEventManager(UserPrintEventManager userPrintEventManager) {
		_userPrintEventManager = userPrintEventManager;
	}

	public void setWebPrintManager(WebPrintManager webPrintManager) {
		_webPrintManager = webPrintManager;
	}

	public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceApi) {
		_extDeviceApi = extDeviceApi;
	}
}
