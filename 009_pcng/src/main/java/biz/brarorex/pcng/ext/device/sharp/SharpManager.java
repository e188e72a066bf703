/*
 * Declares the operations a manager for these devices provides: a boot hook, session and job calls
 * (enabling, beginning, updating and ending copy and print jobs, logout), per-device setting
 * queries, and the value types those calls return. BeginJobResponse carries a success flag with
 * the limits a job gets. ActionResponse carries a success flag with a message key and arguments.
 * Job calls take a device session plus a job or release ID to say which job they refer to.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.List;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

public interface SharpManager {

	/**
	 * Interface fields, so these keys and markers are implicitly public, static and final.
	 */
	String	SWIPE_CARD_TEXT_KEY							= "swipe_card_text";
	String	LOGIN_TEXT_KEY								= "login-text";
	String	DEFAULT_VALUE_MARKER						= "DEFAULT";
	String	NO_VALUE_MARKER								= "NONE";

	String	REQUEST_PARAM_SKIPPED_ACCOUNT_CONFIRMATION	= "pc.skipped-account-confirmation";

	/* ********************************************************** */
	/* Hooks for events */
	/* ********************************************************** */

	void handleDeviceBoot(final SharpDeviceSession deviceSession, final boolean powerJustApplied);

	/* ********************************************************** */
	/* Getters/Setters */
	/* ********************************************************** */

	SharpDeviceSession getSharpDeviceSession(final String deviceName);

	/* ********************************************************** */
	/* API for do steps */
	/* ********************************************************** */

	ActionResponse enableUserSession(final SharpDeviceSession deviceSession);

	ActionResponse enableDevice(final SharpDeviceSession deviceSession);

	/**
	 * Returns a success flag together with limits of the same LIMITSDOCTYPE type that
	 * SharpJobDetails takes as its starting limits.
	 */
	BeginJobResponse beginJob(final SharpDeviceSession deviceSession, final String jobId, final EMFPJOBTYPE jobType,
			final String effectiveApplicationUserID, final String documentName);

	/**
	 * Takes the same pair of colour and grayscale page counts that SharpJobDetails.addPagesOut
	 * accumulates.
	 */
	boolean updateJob(final SharpDeviceSession deviceSession, final String jobId, final int pagesOutColor, int pagesOutGrayscale);

	/**
	 * Receives the final details list, the kind SharpJobDetails.setAllJobDetails stores, plus a
	 * flag saying whether the job finished.
	 */
	boolean endJob(final SharpDeviceSession deviceSession, final String jobId, final List<ExtDeviceIntegrationAPI.JobDetails> jobDetails, final boolean completed);

	void beginPrintJob(final SharpDeviceSession deviceSession, final String releaseId, final String documentName);

	/**
	 * Print jobs are named by a release ID rather than a job ID, and the end call also gives the
	 * SharpPrintJobMode the job came through.
	 */
	void endPrintJob(final SharpDeviceSession deviceSession, final String releaseId, final List<ExtDeviceIntegrationAPI.JobDetails> jobDetails, final SharpPrintJobMode printJobMode, final String documentName);

	void updateDeviceStatus(final SharpDeviceSession deviceSession, final String status);

	void handleLogout(final SharpDeviceSession deviceSession);

	LoggedInUserDetails getLoggedInUserDetails(final SharpDeviceSession deviceSession);

	void createLoginSession(final SharpDeviceSession deviceSession, final String authenticatedUser);

	boolean isSkipPrintReleaseWhenNoJobsEnabled(final SharpDeviceSession deviceSession);

	boolean isAllowLimitJobs(final SharpDeviceSession deviceSession);

	boolean isDefault1ByteKeyboard(final SharpDeviceSession deviceSession);

	/* ********************************************************** */
	/* Various object definitions */
	/* ********************************************************** */

	static enum SharpPrintJobMode {
		/**
		 * Print job sources passed to endPrintJob; as a member of an interface the enum is
		 * implicitly public.
		 */
		REGULAR_PRINT, USB, FTP, SMB, RETRIEVED;
	}

	/**
	 * Holder for the user identity returned by getLoggedInUserDetails; all fields are final and
	 * set once in the constructor.
	 */
	static class LoggedInUserDetails {
		private final String	_username;
		private final String	_fullName;
		private final String	_emailAddress;

		public LoggedInUserDetails(final String username, final String fullName, final String emailAddress) {
			_username = username;
			_fullName = fullName;
			_emailAddress = emailAddress;
		}

		public String getUsername() {
			return _username;
		}

		public String getFullName() {
			return _fullName;
		}

		public String getEmailAddress() {
			return _emailAddress;
		}
	}

	/**
	 * Outcome of an action call; on failure the key and arguments describe the message to show.
	 */
	static class ActionResponse {
		private final boolean	_success;
		private final String	_errorMsgKey;
		private final String[]	_errorMsgArgs;

		public ActionResponse(final boolean success, final String errorMsgKey, final String[] errorMsgArgs) {
			_success = success;
			_errorMsgKey = errorMsgKey;
			// The array is stored as given and getErrorMsgArgs returns that same reference, so
			// caller and response share it.
			_errorMsgArgs = errorMsgArgs;
		}

		public boolean isSuccess() {
			return _success;
		}

		public String getErrorMsgKey() {
			return _errorMsgKey;
		}

		public String[] getErrorMsgArgs() {
			return _errorMsgArgs;
		}
	}

	static class BeginJobResponse {
		/**
		 * Not final, but no setter exists, so the flag keeps its constructor value.
		 */
		private boolean				_success;
		private final LIMITSDOCTYPE	_limits;

		public BeginJobResponse(final boolean success, final LIMITSDOCTYPE limits) {
			_success = success;
			_limits = limits;
		}

		public boolean isSuccess() {
			return _success;
		}

		public LIMITSDOCTYPE getLimits() {
			return _limits;
		}
	}

}
