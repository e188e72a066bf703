/*
 * Runs a background loop that connects to a network multifunction device, points its
 * authentication settings at this server over SNMP, corrects a few device settings, and then
 * repeatedly downloads, processes and purges the device's job log. execute() sets the order:
 * initialiseConnection creates the shared SNMP session and a fresh device connection,
 * initialConfigureDevice resolves the server address and writes the SNMP values, configureDevice
 * adjusts device parameters, and periodicallyDownloadJobs runs until a stop, a two-hour
 * reinitialisation or a configuration change. readAndVerifyCommonConfiguration fills the volatile
 * host, credential and polling fields that the loop reads. Any failure records an error state on
 * the device, and the loop retries after a 60-second pause.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceException;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class XeroxConvAuthExtDevice extends ExtDevice {

	private static final Log logger = LogFactory
			.getLog(XeroxConvAuthExtDevice.class);

	/**
	 * Wall-clock millis of the last completed download. It starts at 0, so the first
	 * remaining-time check is negative and the first download runs at once, e.g. 0 + 300000 - now
	 * < 0.
	 */
	private long _lastJobDownloadTime = 0;
	/**
	 * IDs of the previous batch. The next batch is compared against them to detect a device that
	 * keeps serving records that were already purged.
	 */
	private final Set<String> _lastBatchJobsIDs = new HashSet<String>();
	/**
	 * Written by readAndVerifyCommonConfiguration and read by the download loop; volatile so
	 * values re-read on a configuration change are visible to that loop.
	 */
	private volatile long _jobDownloadPeriodMillis;
	private volatile long _jobDownloadAfterLoginPeriodMillis;

	/**
	 * Set by setDeviceConnection; isReinitialiseRequired forces a reconnect once two hours have
	 * passed since this time.
	 */
	private volatile long _lastInitialised = 0;
	/**
	 * Set by deviceConfigurationChanged and cleared when a new connection is installed; while
	 * true, the download loop exits so the device is reconfigured.
	 */
	private volatile boolean _configUpdated = false;
	private volatile XeroxManager _xeroxManager;
	private volatile XeroxConvAuthManager _convAuthManager;
	private volatile XeroxDeviceConnection _deviceConnection;

	/**
	 * Lower bound, in seconds, for the after-login polling period.
	 */
	private static final int MIN_POLL_TIME_SECS = 5;

	private volatile String _hostName;
	private volatile String _adminUser;
	private volatile String _adminPassword;

	/**
	 * Pause in execute() between a failed attempt and the next connection attempt.
	 */
	private static final long ERROR_RETRY_DELAY_SECS = 60;

	// SNMP stuff
	private static final String OID_SERVER_PATH = "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.118.300";
	private static final String OID_SERVER_IP_ADDR = "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.114.300";
	private static final String OID_AUTH_PROTOCOL = "1.3.6.1.4.1.253.8.74.6.2.1.9.6.101.136.1";
	/**
	 * Read only when OID_AUTH_PROTOCOL returns nothing; a value of "1" is then treated as
	 * "secure".
	 */
	private static final String OID_AUTH_PROTOCOL_LEGACY = "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.120.300";
	private static final String OID_LOGIN_PROMPT = "1.3.6.1.4.1.253.8.74.6.2.1.9.6.157.128.1";

	/**
	 * Device config key holding the SNMPv2c community name; it is also quoted in the v2c error
	 * hint.
	 */
	protected static final String CONFIG_SNMPV2_SET_COMMUNITY_NAME = "ext-device.xerox.snmpv2.set-community-name";

	private static final String SNMP_V2C_PROBLEM_MSG = "Unable to retrieve SNMPv2c configuration info from Xerox device: ";
	private static final String SNMP_V2C_FIX_MSG = "Please check SNMPv2c is enabled and the SET Community Name matches between the Xerox "
			+ "and "
			+ CONFIG_SNMPV2_SET_COMMUNITY_NAME
			+ ".";
	private static final String SNMP_V3_PROBLEM_MSG = "Unable to retrieve SNMPv3 configuration info from Xerox device: ";
	private static final String SNMP_V3_FIX_MSG = "Please check SNMPv3 is enabled and the SNMP auth and privacy passwords are set correctly.";
	/**
	 * Read only when SNMP v3 is in use; it is required for AUTH_PRIV key setup.
	 */
	protected volatile String _privacyPassword;

	/**
	 * A single SNMP session shared by every instance. It is created lazily under the class lock in
	 * initializeSNMPIfRequired, and each device registers its own USM user in it.
	 */
	protected static volatile Snmp s_snmp;
	/**
	 * Per-device target, rebuilt on every call to configureDeviceSNMPAuthentication.
	 */
	protected Target _snmpTarget;

	/**
	 * Selects ScopedPDU with UserTarget (v3) or PDU with CommunityTarget (v2c) throughout this
	 * class.
	 */
	protected int _snmpVersion = SnmpConstants.version3;

	protected boolean isSNMPVersion3() {
		return _snmpVersion == SnmpConstants.version3;
	}

	/**
	 * Hook called once, before the retry loop starts; it does nothing here.
	 */
	protected void initializeDevice() {
	}

	protected XeroxConvAuthManager getConvAuthManager() {
		return _convAuthManager;
	}

	@Override
	protected void execute() {

		initializeDevice();

		// The outer loop resumes after any failure. The inner loop runs a fresh
		// connect-and-configure cycle each time periodicallyDownloadJobs returns normally, which
		// happens on reinitialisation or a configuration change.
		while (!isStopRequested()) {
			try {
				while (!isStopRequested()) {

					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(),
							false, "Trying to connect ...");

					// Must run first: initialConfigureDevice uses s_snmp, and the connection used
					// below is created here.
					initialiseConnection();
					initialConfigureDevice();

					// The parameters read here are the input to configureDevice, which sends only
					// the values that differ.
					XeroxDeviceConnection.XeroxDeviceParams existingConf = getDeviceConnection()
							.detectConnectionTypeAndGetConfiguration();

					// The error state is cleared only after the device has answered both SNMP and
					// the connection query.
					getDeviceIntegrationAPI().clearDeviceErrorState(
							getDeviceId());

					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(),
							false, "Configuring device ...");

					configureDevice(existingConf);
					periodicallyDownloadJobs();
				}
			} catch (ExtDeviceStopRequestedException sre) {
				// ignore
			} catch (Throwable ioe) {
				try {
					getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(),
							ioe);
					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(),
							false, "Error occurred, retrying to connect.");
				} catch (Exception e2) {
					logger.error("Error updating device status. "
							+ e2.getMessage(), e2);
				}
			} finally {
			}

			// The retry delay is skipped when stopping, so shutdown is not held up for 60 seconds.
			if (!isStopRequested()) {
				sleep(ERROR_RETRY_DELAY_SECS * 1000);
			}
		}
	}

	@Override
	protected void networkCardRead(String cardNo) {
		// Passes the card number, together with this device's ID and host, to the shared session
		// manager, which handles the login.
		getXeroxConvAuthManager().receivedCardRead(getDeviceId(),
				getHostName(), cardNo);
	}

	private void initialiseConnection() {
		// The shared session must exist before configuration, since later SNMP calls go through
		// s_snmp.
		initializeSNMPIfRequired();
		setDeviceConnection(new XeroxDeviceConnection(getHostName()));
	}

	private void configureDeviceSNMPAuthentication() {

		// Credentials are checked before any network work, so a misconfigured device fails with a
		// clear message.
		if (StringUtils.isBlank(getAdminUser())) {
			throw new ExtDeviceException(
					"Admin user not configured. Please check device configuration.");
		}

		if (StringUtils.isBlank(getAdminPassword())) {
			throw new ExtDeviceException(
					"Admin password not configured. Please check device configuration.");
		}

		if (isSNMPVersion3()) {
			if (StringUtils.isBlank(_privacyPassword)) {
				throw new ExtDeviceException(
						"SNMP privacy password not configured. Please check device configuration.");
			}
		}

		try {
			// XXX: we should really check for insecure option and verify
			// certificates if
			// port 443 is open.
			NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(XeroxConvAuthExtDevice.class.getPackage().getName());
		} catch (Exception e) {
			logger.debug("Error setting up SSL trust - " + e.getMessage(), e);
		}

		// snmp4j address format "host/port", using the standard SNMP agent port 161.
		UdpAddress addr = new UdpAddress(getHostName() + "/161");

		if (isSNMPVersion3()) {
			UserTarget target = new UserTarget();
			target.setSecurityName(new OctetString(getAdminUser()));
			// AUTH_PRIV needs both an authentication key and a privacy key; both are registered in
			// the USM further down.
			target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
			_snmpTarget = target;
		} else {
			CommunityTarget target = new CommunityTarget();
			String communityName = getDeviceIntegrationAPI().getDeviceConfig(
					getDeviceId(), CONFIG_SNMPV2_SET_COMMUNITY_NAME);
			target.setCommunity(new OctetString(communityName));
			logger.debug("Using SNMPv2c SET community string of: "
					+ communityName);
			_snmpTarget = target;
		}

		_snmpTarget.setAddress(addr);
		_snmpTarget.setVersion(_snmpVersion); // SNMPv2c or SNMPv3
		// The 15-second timeout applies both to requests and to engine ID discovery below.
		_snmpTarget.setTimeout(15000);

		if (isSNMPVersion3()) {
			// The engine ID must be discovered first, because both keys are localised from a
			// password plus this engine ID.
			byte[] engineID = s_snmp.discoverAuthoritativeEngineID(
					_snmpTarget.getAddress(), _snmpTarget.getTimeout());

			if (engineID == null) {
				throw new ExtDeviceException(
						"Unable to discover SNMPv3 Engine ID of Xerox device at: "
								+ getHostName()
								+ ". "
								+ "Please verify SNMPv3 is enabled on the device.");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Got SNMPv3 engine ID: "
						+ new String(Hex.encodeHex(engineID)));
			}

			String authPassword = getAdminPassword();
			String privPassword = _privacyPassword;

			// The authentication key uses MD5. The privacy key uses DES with MD5 as the hashing
			// protocol, so both sides must be configured for MD5/DES.
			byte[] authKey = SecurityProtocols.getInstance().passwordToKey(
					AuthMD5.ID, new OctetString(authPassword), engineID);
			byte[] privKey = SecurityProtocols.getInstance().passwordToKey(
					PrivDES.ID, AuthMD5.ID, new OctetString(privPassword),
					engineID);

			if (logger.isDebugEnabled()) {
				logger.debug("Setting up SNMPv3 auth for engine ID.");
			}

			UserTarget userTarget = (UserTarget) _snmpTarget;
			// Registers the localised user under this device's engine ID in the shared USM, so
			// several devices can share one session with different credentials.
			s_snmp.getUSM().addLocalizedUser(engineID,
					userTarget.getSecurityName(), AuthMD5.ID, authKey,
					PrivDES.ID, privKey);
		}
	}

	/**
	 * Works out the address the device should call back on, then writes the callback settings to
	 * the device.
	 */
	private void initialConfigureDevice() throws Exception {

		String serverNetAddress = getDeviceIntegrationAPI().getServerConfig(
				"system.network-address", "");

		// A configured hostname is resolved to its textual IP address; a name that cannot be
		// resolved aborts the cycle with a service error.
		if (StringUtils.isNotBlank(serverNetAddress)) {
			if (!NetworkUtils.isIpV4Address(serverNetAddress)) {
				// not an ip address, try do host lookup
				logger.debug("Not ip adress, do IP lookup");
				try {
					InetAddress addr = InetAddress.getByName(serverNetAddress);
					String ipAddr = addr.getHostAddress();

					logger.debug("Hostname lookup of: " + serverNetAddress
							+ " resolved to: " + ipAddr);
					serverNetAddress = ipAddr;
				} catch (UnknownHostException uhe) {
					logger.debug(
							"Unable to determine IP address of hostname: "
									+ serverNetAddress, uhe);

					throw new ServiceException(
							"Unable to resolve server name '"
									+ serverNetAddress
									+ "' to IP address. Check DNS and 'system.network-address' setting.");
				}
			}
		} else {
			// With no configured address, the local machine's address from NetworkUtils is used.
			serverNetAddress = NetworkUtils.getIpAddress();
			logger.debug("Using system network address: " + serverNetAddress);
		}

		int sslPort = ServerConfig.getInstance().getServerSslPort();

		// The callback uses the HTTPS port, so a port of zero or less means the device cannot be
		// configured.
		if (sslPort <= 0) {
			throw new ServiceException(
					"HTTPS/SSL connection not enable in application server.  Please check SSL configuration.");
		}

		// SNMP configuration runs first, then the subclass hook, and both receive the same
		// resolved address and port.
		configureConvAuthWithSNMP(serverNetAddress, sslPort);
		configureConvAuthExtra(serverNetAddress, sslPort);
	}

	/**
	 * Builds newConf holding only the fields that need changing. Targets are off-box
	 * authentication off, print bypass on and a 20-second authorisation timeout. Fields the device
	 * reported as null are left untouched. Example: an existing timeout of 60 puts 20 into newConf
	 * and triggers an update.
	 */
	private void configureDevice(XeroxDeviceConnection.XeroxDeviceParams existingConf)
			throws IOException {

		XeroxDeviceConnection.XeroxDeviceParams newConf = new XeroxDeviceConnection.XeroxDeviceParams();

		if (logger.isDebugEnabled()) {
			logger.debug("Checking existing configuration: " + existingConf);
		}

		boolean updateRequired = false;

		if (existingConf.enableOffBoxAuthentication != null) {
			if (existingConf.enableOffBoxAuthentication) {
				newConf.enableOffBoxAuthentication = false;
				updateRequired = true;
			}
		}

		if (existingConf.enablePrintBypass != null) {
			if (!existingConf.enablePrintBypass) {
				newConf.enablePrintBypass = true;
				updateRequired = true;
			}
		}

		if (existingConf.authorizationTimeoutSec != null) {
			if (existingConf.authorizationTimeoutSec != 20) {
				newConf.authorizationTimeoutSec = 20;
				updateRequired = true;
			}
		}

		if (updateRequired) {
			if (logger.isDebugEnabled()) {
				logger.debug("Setting configuration on device: "
						+ getDeviceName() + " - " + newConf);
			}

			// The settings are sent only when at least one field differs, which avoids a write on
			// every reconnect.
			getDeviceConnection().setConfiguration(newConf);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No device configuration changes required for: "
						+ getDeviceName());
			}
		}
	}

	/**
	 * Hook for subclasses, run after the SNMP settings are written; it does nothing here.
	 */
	protected void configureConvAuthExtra(String serverNetAddress, int sslPort)
			throws Exception {
	}

	protected void configureConvAuthWithSNMP(String serverNetAddress,
			int sslPort) throws IOException {

		configureDeviceSNMPAuthentication();

		final String server = serverNetAddress + "." + sslPort;
		// The device ID is embedded in the callback path, so incoming requests can be tied to this
		// device.
		final String path = "device/xerox-conv-auth/soap/?deviceId="
				+ getDeviceId();

		logger.debug("Using server: " + server + " Path: " + path);

		// *** Get current configuration from device ***
		String snmpServerAddress = getSNMPOIDString(OID_SERVER_IP_ADDR);
		// Each read returns null when the device reports a Null value; comparing against null then
		// counts as different, so the value is written.
		logger.debug("Got SNMP server address: " + snmpServerAddress);
		String snmpServerPath = getSNMPOIDString(OID_SERVER_PATH);
		logger.debug("Got SNMP server path: " + snmpServerPath);
		String snmpLoginPrompt = getSNMPOIDString(OID_LOGIN_PROMPT);
		logger.debug("Got SNMP login prompt: " + snmpLoginPrompt);

		String loginPrompt = getDeviceIntegrationAPI().getDeviceConfig(
				getDeviceId(), "ext-device.xerox.login-instruction");

		// Blank or "DEFAULT" selects a built-in prompt from the authentication options: card only
		// gives the swipe text, card plus ID or username login gives the combined text, and no
		// card login keeps the keyboard text.
		if (StringUtils.isBlank(loginPrompt)
				|| loginPrompt.equalsIgnoreCase("DEFAULT")) {
			logger.debug("No user prompt defined, using default");
			loginPrompt = "Press the 'Keyboard / Alternate Login' button to login and gain access to the device.";

			AuthenticationOptions authOpts = getDeviceIntegrationAPI()
					.getAuthenticationOptions(getDeviceId());

			if (authOpts.isAllowLoginByCard()) {

				if (!authOpts.isAllowLoginById()
						&& !authOpts.isAllowLoginByUsernamePassword()) {
					loginPrompt = "Swipe your authentication card to login and gain access to the device.";
				} else {
					loginPrompt = "Swipe your authentication card or press the 'Keyboard / Alternate Login' button to login and gain access to the device.";
				}
			}
		}

		// *** Update desired config ***
		PDU updatePDU;
		// SNMP v3 requests must use a ScopedPDU.
		if (isSNMPVersion3()) {
			updatePDU = new ScopedPDU();
		} else {
			updatePDU = new PDU();
		}

		// Only values that differ from the device's current ones are added, so an unchanged device
		// gets no SET at all.
		if (!server.equals(snmpServerAddress)) {
			updatePDU.add(new VariableBinding(new OID(OID_SERVER_IP_ADDR),
					new OctetString(server)));
		}

		if (!path.equals(snmpServerPath)) {
			updatePDU.add(new VariableBinding(new OID(OID_SERVER_PATH),
					new OctetString(path)));
		}

		if (!loginPrompt.equals(snmpLoginPrompt)) {
			updatePDU.add(new VariableBinding(new OID(OID_LOGIN_PROMPT),
					new OctetString(loginPrompt)));
		}

		// check we need to send anything to device
		if (updatePDU.size() > 0) {

			if (logger.isDebugEnabled()) {
				logger.debug("Updating device config using SNMP: " + updatePDU);
			}

			// checkSNMPResponse throws on a transport error or a missing response, so resp is
			// non-null when its error status is read.
			ResponseEvent re = s_snmp.set(updatePDU, _snmpTarget);
			checkSNMPResponse(re);

			PDU resp = re.getResponse();
			if (resp.getErrorStatus() != PDU.noError) {
				throw new ExtDeviceException(
						"Unable to configure Xerox Secure Access using SNMP. "
								+ resp.getErrorStatusText() + ". Details: "
								+ resp);
			}
		}

		// Read after the SET. The device must report "secure", otherwise configuration stops with
		// an error naming the current value.
		String snmpAuthProtocol = getSNMPOIDString(OID_AUTH_PROTOCOL);
		logger.debug("Got SNMP auth protocol: " + snmpAuthProtocol);

		// An older device exposes the setting under a different OID; only "1" there is mapped to
		// "secure", and any other value leaves null, which fails the check below.
		if (snmpAuthProtocol == null) {
			// try legacy
			String tmp = getSNMPOIDString(OID_AUTH_PROTOCOL_LEGACY);
			if ("1".equals(tmp)) {
				snmpAuthProtocol = "secure";
			}
		}

		if (!"secure".equals(snmpAuthProtocol)) {
			throw new ExtDeviceException(
					"Xerox Secure Access is not enabled on the device (current setting: "
							+ snmpAuthProtocol
							+ "). "
							+ "Please enable Xerox Secure Access "
							+ "in the device security settings. "
							+ "e.g. under Security->Authentication Configuration.");
		}
	}

	/**
	 * Sends a GET for one OID and returns its value, or null when the device reports a Null value.
	 * The first response binding must carry the same OID; anything else, such as an unrecognised
	 * report, raises an exception that includes the full response.
	 */
	protected Variable getSNMPOIDValue(String oidStr) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Get SNMP: " + oidStr);
		}

		PDU pdu;
		if (isSNMPVersion3()) {
			pdu = new ScopedPDU();
		} else {
			pdu = new PDU();
		}

		OID oid = new OID(oidStr);

		pdu.addOID(new VariableBinding(oid));

		ResponseEvent re = s_snmp.get(pdu, _snmpTarget);
		checkSNMPResponse(re);

		VariableBinding vb = (VariableBinding) re.getResponse().getVariableBindings().get(0);

		if (!oid.equals(vb.getOid())) {
			throw new ExtDeviceException(
					"Received unexpected SNMP response from Xerox device when requesting: "
							+ oidStr + ". Response: " + re.getResponse());
		}

		Variable val = vb.getVariable();

		if (val instanceof Null) {
			val = null;
		}

		return val;
	}

	/**
	 * Converts the value to its string form, keeping null when the device has no value.
	 */
	private String getSNMPOIDString(String oidStr) throws IOException {
		Variable val = getSNMPOIDValue(oidStr);
		return val == null ? null : val.toString();
	}

	/**
	 * Checks in order: a transport error, then a missing response (a timeout), then, for SNMP v3
	 * only, the report OIDs below, each mapped to a specific message. Without these checks, a
	 * report would fail later as an OID mismatch in getSNMPOIDValue with a vaguer message.
	 */
	protected void checkSNMPResponse(ResponseEvent re) {

		if (re.getError() != null) {
			if (isSNMPVersion3()) {
				throw new ExtDeviceException(SNMP_V3_PROBLEM_MSG
						+ getHostName() + ". Error: " + re.getError() + ". "
						+ SNMP_V3_FIX_MSG, re.getError());
			} else {
				throw new ExtDeviceException(SNMP_V2C_PROBLEM_MSG
						+ getHostName() + ". Error: " + re.getError() + ". "
						+ SNMP_V2C_FIX_MSG, re.getError());
			}
		}

		PDU resp = re.getResponse();

		if (logger.isDebugEnabled()) {
			logger.debug("SNMP" + (isSNMPVersion3() ? "v3" : "v2c")
					+ " response: " + resp);
		}

		if (resp == null) {

			if (isSNMPVersion3()) {
				throw new ExtDeviceException(SNMP_V3_PROBLEM_MSG
						+ getHostName() + ". " + SNMP_V3_FIX_MSG);
			}

			throw new ExtDeviceException(SNMP_V2C_PROBLEM_MSG + getHostName()
					+ ". " + SNMP_V2C_FIX_MSG);
		}

		// An SNMP v3 agent answers a request that fails its security checks with a report carrying
		// one of these OIDs instead of the requested one.
		if (isSNMPVersion3()) {
			for (Object vbObj : resp.getVariableBindings()) {

				VariableBinding vb = (VariableBinding) vbObj;
				String oid = vb.getOid().toString();

				if (oid.equals("1.3.6.1.6.3.15.1.1.5.0")) {
					throw new ExtDeviceException(
							SNMP_V3_PROBLEM_MSG
									+ getHostName()
									+ ". Authentication failure. Please check the SNMPv3 authentication "
									+ "username and password is correct.");
				}

				if (oid.equals("1.3.6.1.6.3.15.1.1.6.0")) {
					throw new ExtDeviceException(
							SNMP_V3_PROBLEM_MSG
									+ getHostName()
									+ ". Decryption error. Please check the SNMPv3 privacy password is correct.");
				}

				if (oid.equals("1.3.6.1.6.3.15.1.1.2.0")) {
					throw new ExtDeviceException(
							SNMP_V3_PROBLEM_MSG
									+ getHostName()
									+ ". Times out of sync. Please check the clock on the Xerox is set correctly.");
				}

				if (oid.equals("1.3.6.1.6.3.15.1.1.3.0")) {
					throw new ExtDeviceException(
							SNMP_V3_PROBLEM_MSG
									+ getHostName()
									+ ". Authentication failed: unknown user. Please check the SNMPv3 authentication "
									+ "username and password is correct.");
				}
			}
		}
	}

	@Override
	protected void readAndVerifyConfiguration() {
		// Loads the host, the credentials, the stored defaults and both polling periods.
		readAndVerifyCommonConfiguration();

		getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
				"system.account-confirmation");
	}

	/**
	 * The check and the creation both happen under the class lock, so only one shared session is
	 * ever built. s_snmp is assigned only after listen() succeeds, so no other thread sees a
	 * half-built session. On IOException it stays null and the next connection attempt tries
	 * again.
	 */
	private void initializeSNMPIfRequired() {

		synchronized (XeroxConvAuthExtDevice.class) {
			if (s_snmp == null) {
				try {
					logger.debug("Initialising shared SNMP handlers.");

					SecurityProtocols.getInstance().addDefaultProtocols();

					OctetString localEngineID = new OctetString(
							MPv3.createLocalEngineID());

					USM usm = new USM(SecurityProtocols.getInstance(),
							localEngineID, 0);

					SecurityModels.getInstance().addSecurityModel(usm);

					DefaultUdpTransportMapping udpTrans = new DefaultUdpTransportMapping();

					Snmp snmp = new Snmp(udpTrans);
					snmp.listen();

					logger.debug("SNMP setup complete.");
					s_snmp = snmp;
				} catch (IOException e) {
					throw new ExtDeviceException(
							"Error setting up the SNMP for Xerox devices: "
									+ e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Re-reads settings before raising the flag, so the reconnect triggered by
	 * isReinitialiseRequired uses the new values. interruptSleep wakes the download loop so the
	 * change takes effect without waiting out the sleep.
	 */
	@Override
	public void deviceConfigurationChanged() {
		readAndVerifyConfiguration();
		setConfigUpdated();
		interruptSleep();
	}

	@Override
	public void requestStop(boolean isBeingDeleted) {
	}

	/**
	 * Looked up on first use and cached. readAndVerifyCommonConfiguration calls this early, and
	 * the download code then reads _xeroxManager directly.
	 */
	protected XeroxManager getXeroxManager() {
		if (_xeroxManager == null) {
			_xeroxManager = (XeroxManager) getDeviceIntegrationAPI().getService(
					"xeroxManager");
		}
		return _xeroxManager;
	}

	protected XeroxConvAuthManager getXeroxConvAuthManager() {
		if (_convAuthManager == null) {
			_convAuthManager = (XeroxConvAuthManager) getDeviceIntegrationAPI()
					.getService("xeroxConvAuthManager");
		}
		return _convAuthManager;
	}

	protected XeroxDeviceConnection getDeviceConnection() {
		return _deviceConnection;
	}

	/**
	 * Installing a connection restarts the two-hour reinitialisation clock and treats any pending
	 * configuration change as applied.
	 */
	protected void setDeviceConnection(XeroxDeviceConnection connection) {
		_deviceConnection = connection;
		_lastInitialised = System.currentTimeMillis();
		_configUpdated = false;
	}

	protected boolean isConfigUpdated() {
		return _configUpdated;
	}

	protected void setConfigUpdated() {
		_configUpdated = true;
	}

	protected String getHostName() {
		return _hostName;
	}

	protected String getAdminUser() {
		return _adminUser;
	}

	protected String getAdminPassword() {
		return _adminPassword;
	}

	/**
	 * Subclass hook that can adjust the downloaded jobs before they are converted; it does nothing
	 * here.
	 */
	protected void preprocessJobs(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {
	}

	protected void periodicallyDownloadJobs() throws IOException {

		// Returns to execute() for a full reconnect when a stop, the two-hour reinitialisation or
		// a configuration change is due.
		while (!isStopRequested() && !isReinitialiseRequired()) {

			// A 100 ms tolerance lets a sleep that ends slightly early still trigger the download.
			if (getMillisRemainingUntilNextDownload() <= 100) {

				if (logger.isDebugEnabled()) {
					logger.debug("Downloading job log for: "
							+ getFullDeviceName());
				}

				int jobsProcessed = 0;

				boolean forcedLogout = false;

				int batchNo = 0;
				// Each batch is fetched, checked for duplicates, processed and then purged.
				// Another batch follows, after a 2-second pause, only while purgeJobLog returns
				// true.
				do {
					batchNo++;

					if (logger.isDebugEnabled()) {
						logger.debug("Downloading batch " + batchNo
								+ ". Jobs processed: " + jobsProcessed);
					}

					getDeviceIntegrationAPI().updateDeviceStatus(
							getDeviceId(),
							false,
							"Downloading job log ... "
									+ (batchNo > 1 ? "(Batch: " + batchNo + ")"
											: ""));

					XeroxDeviceConnection.JobLogResponse r = _deviceConnection.getJobLog();
					checkForDuplicateJobRecordDownload(r);

					// An empty log ends the batch loop without a purge.
					if (r.getJobRecordsDownloaded() == 0) {

						break;
					}

					List<XeroxDeviceConnection.XeroxJob> jobs = r.getJobs();

					// A batch with records but no usable jobs is still purged below, so it is not
					// downloaded again.
					if (jobs.size() > 0) {

						getDeviceIntegrationAPI().updateDeviceStatus(
								getDeviceId(),
								false,
								"Processing "
										+ jobs.size()
										+ " downloaded jobs."
										+ (batchNo > 1 ? " (Batch: " + batchNo
												+ ")" : ""));

						preprocessJobs(getDeviceId(), jobs);
						List<PastPrintEvent> pastPrintEvents = _xeroxManager
								.convertXeroxJobsToPastPrintEvents(
										getDeviceId(), jobs);
						_xeroxManager.processDeviceJobs(pastPrintEvents);

						// The credit check runs at most once per download and only on devices
						// without zero-stop support, so one batch cannot trigger repeated logouts.
						if (!supportsZeroStop() && !forcedLogout) {
							if (logoutCurrentUserIfCreditExceeded(pastPrintEvents)) {
								logger.debug("Forced logout user for this batch. Do not force another logout this download.");
								forcedLogout = true;
							}
						}

						jobsProcessed += jobs.size();
					}

					getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(),
							false, "Clearing device job log ...");

					if (!_deviceConnection.purgeJobLog()) {
						break;
					}

					if (logger.isDebugEnabled()) {
						logger.debug("Job purge completed. More jobs available for: "
								+ getFullDeviceName());
					}

					// have more jobs waiting
					sleep(2000);

				} while (true);

				if (logger.isDebugEnabled()) {
					logger.debug("Downloaded and processed " + jobsProcessed
							+ " jobs for: " + getFullDeviceName());
				}

				// Recorded after all batches finish, so the next period counts from the end of
				// this download.
				_lastJobDownloadTime = System.currentTimeMillis();

			}
			setIdleStatus();

			// The sleep is capped at 5 seconds so stop and reinitialisation are checked often, and
			// negative remainders become 0. Example: 120000 ms remaining gives a 5000 ms sleep.
			sleep(Math.min(5000, Math.max(0, getMillisRemainingUntilNextDownload())));

		}
	}

	/**
	 * Returns false here. It controls the credit-based logout, the limit-reference defaults and
	 * the after-login default (30 seconds when true, 10 when false).
	 */
	protected boolean supportsZeroStop() {
		return false;
	}

	protected void setIdleStatus() {
		getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false,
				"Waiting for user to login.");
	}

	/**
	 * Any user activity within 10 minutes switches to the shorter after-login period; the min()
	 * keeps it from ever being slower than the standard one. Example: a period of 300000 ms, an
	 * after-login period of 10000 ms, a login 3 minutes ago and a last download 4000 ms ago give
	 * 10000 - 4000 = 6000 ms remaining.
	 */
	private long getMillisRemainingUntilNextDownload() {

		// check if there was a login in the last 10 minutes
		// if there was, we download jobs more regular to ensure log outs are
		// more reactive

		final long RECENT_ACTIVITY_MILLIS = 10 * 60 * 1000;

		Date deviceLastUserActivity = _xeroxManager
				.getDeviceLastUserActivityTime(getDeviceId());

		long downloadPeriodMillis;

		if (deviceLastUserActivity != null
				&& deviceLastUserActivity.getTime() + RECENT_ACTIVITY_MILLIS > System
						.currentTimeMillis()) {
			// yes, do recent activity
			logger.debug("Recent login activity on device, download jobs faster - "
					+ _jobDownloadAfterLoginPeriodMillis + "ms");
			downloadPeriodMillis = Math.min(_jobDownloadPeriodMillis,
					_jobDownloadAfterLoginPeriodMillis);
		} else {
			// no, do standard
			downloadPeriodMillis = _jobDownloadPeriodMillis;
		}

		long millisRemaining = _lastJobDownloadTime + downloadPeriodMillis
				- System.currentTimeMillis();
		return millisRemaining;
	}

	/**
	 * Counts the IDs in this response that were also in the previous batch, then replaces the
	 * stored set with the current IDs. A device that keeps returning the same records is therefore
	 * caught again on every repeat.
	 */
	private void checkForDuplicateJobRecordDownload(XeroxDeviceConnection.JobLogResponse resp)
			throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Checking for duplicate download.  Last batch size: "
					+ _lastBatchJobsIDs.size() + " Current batch size: "
					+ resp.getJobRecordIds().size());
		}

		int duplicateCount = 0;
		for (String jobId : resp.getJobRecordIds()) {
			if (_lastBatchJobsIDs.contains(jobId)) {
				duplicateCount++;
			}
		}

		_lastBatchJobsIDs.clear();
		_lastBatchJobsIDs.addAll(resp.getJobRecordIds());

		if (duplicateCount > 0) {

			logger.error("Detected problem with Xerox job download for device: "
					+ getDeviceName()
					+ ". The device is not clearing the downloaded jobs, causing"
					+ " jobs to be re-downloaded. "
					+ duplicateCount
					+ " of "
					+ resp.getJobRecordIds().size()
					+ " job records duplicated. Job Ids from last batch: "
					+ _lastBatchJobsIDs
					+ ". Lastest batch: " + resp.getJobRecordIds());

			// Tries the purge again and restarts the period timer. The exception then travels up
			// to execute(), which records the error and reconnects after the retry delay.
			_deviceConnection.purgeJobLog();

			_lastJobDownloadTime = System.currentTimeMillis();

			throw new ExtDeviceException(
					"The Xerox device is not clearing/purging downloaded jobs, causing jobs to be re-downloaded. These logs will be ignored and attempted to be deleted again. The job download will be re-tried soon. If the problem persists, please collect server debug logs and contact support.  A Xerox technician may be required to clear the Network Accounting logs.");
		}
	}

	/**
	 * Returns true once a forced logout has been attempted, even if that attempt failed, and false
	 * when there is no completed session or the matching jobs leave enough balance.
	 */
	private boolean logoutCurrentUserIfCreditExceeded(
			List<PastPrintEvent> pastPrintEvents) {

		ConvAuthSession currentSession = _convAuthManager
				.getSession(getDeviceId());

		if (currentSession == null) {
			logger.debug("No current session, don't check for user to force logout.");
			return false;
		}

		if (currentSession.getLoginState() != ConvAuthSession.LoginState.Completed) {
			logger.debug("Current session is not in logged in state: "
					+ currentSession);
			return false;
		}

		String currentUser = currentSession.getUserName();
		Long currentSharedAcctId = currentSession.getSharedAccountId();

		logger.debug("Checking if logged in user (" + currentUser + ") and acct ("
				+ currentSharedAcctId
				+ ") has recently processed jobs - to determine if they should be logged out.");

		Set<Pair<String, Long>> checkedUserAccounts = Sets.newHashSet();

		for (PastPrintEvent pe : pastPrintEvents) {

			// The user and shared account together form the key. A null account only matches a
			// session that also has no shared account.
			Pair<String, Long> uap = Pair.from(pe.getAssociatedUser(),
					pe.getOverrideSharedAccountId());

			// Pairs are added only after passing the balance check, so each matching user/account
			// pair is checked once per call.
			if (checkedUserAccounts.contains(uap)) {
				logger.debug("Already checked credit for this user/account pair: "
						+ uap);
				continue;
			}

			if (!StringUtils.equalsIgnoreCase(currentUser,
					pe.getAssociatedUser())) {
				logger.debug("Job not for logged in user. Job user: "
						+ pe.getAssociatedUser());
				continue;
			}

			if (!ObjectUtils.equals(currentSharedAcctId,
					pe.getOverrideSharedAccountId())) {
				logger.debug("Job not for shared acct for logged in session. Job acct: "
						+ pe.getOverrideSharedAccountId());
				continue;
			}

			if (!_xeroxManager.hasSufficientBalanceToLogin(getDeviceId(),
					currentUser, currentSharedAcctId)) {
				logger.debug("Not sufficient balance to continue login for user: "
						+ currentUser
						+ ", accountId: "
						+ currentSharedAcctId
						+ ". "
						+ "Force logout.");

				// A failed logout is only logged; true is still returned so the caller does not
				// try again during this download.
				try {
					String msgToUser = "You have been logged out because you have no credit remaining.";
					String residualText = "No credit remaining.";
					String loggedText = "User logged out because they have no credit remaining.";

					_convAuthManager.forceLogout(currentSession.getSessionId(), msgToUser,
							residualText, loggedText);
				} catch (Throwable e) {
					logger.error("Error trying to force logout of session. "
							+ e.getMessage() + ". Session: " + currentSession,
							e);
				}
				return true;
			}

			checkedUserAccounts.add(uap);
		}

		return false;
	}

	/**
	 * Reinitialisation is due two hours after the last setDeviceConnection, or whenever a
	 * configuration change has been flagged.
	 */
	protected boolean isReinitialiseRequired() {

		final long REINIT_TIME = 2 * 60 * 60 * 1000; // 2 hours

		// force reinitialisation every so often.
		if (_lastInitialised + REINIT_TIME < System.currentTimeMillis()) {
			logger.debug("Performing periodic reinitialisation of xerox device.");
			return true;
		}

		if (_configUpdated) {
			logger.debug("Device configuration changed for: "
					+ getFullDeviceName());
			return true;
		}

		return false;
	}

	protected void readAndVerifyCommonConfiguration() {

		// just to ensure apis exist
		getXeroxManager();
		getXeroxConvAuthManager();

		// A hostname is mandatory, since both SNMP and the device connection are addressed by it.
		_hostName = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
				"system.hostname");

		if (StringUtils.isBlank(_hostName)) {
			throw new ApplicationException("Device '" + getFullDeviceName()
					+ "' hostname not specified. ");
		}

		_adminUser = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
				"ext-device.admin.username");

		_adminPassword = getDeviceIntegrationAPI().getDeviceConfig(
				getDeviceId(),
				"ext-device.admin.password");

		// The privacy password is read only for SNMP v3, the only mode that uses it.
		if (isSNMPVersion3()) {
			_privacyPassword = getDeviceIntegrationAPI()
					.getDeviceConfig(
							getDeviceId(),
							"ext-device.xerox.snmp-v3-privacy-password");
		}

		// Limit-reference defaults are written only for devices without zero-stop support, and
		// only when the stored value is blank.
		if (!supportsZeroStop()) {
			String v = getDeviceIntegrationAPI()
					.getDeviceConfig(
							getDeviceId(),
							"ext-device.xerox.limit-reference.paper-size");

			if (StringUtils.isBlank(v)) {
				// The server locale decides the paper size, e.g. "en_US" becomes "en_us", which
				// ends with "_us" and gives Letter, while "en_GB" gives A4.
				String serverLocale = StringUtils.trimToEmpty(
						Locale.getDefault().toString()).toLowerCase();

				// default to Letter for US and Canadian locales
				String limitPaperSize = "A4";
				if (serverLocale.endsWith("_us")
						|| serverLocale.endsWith("_ca")) {
					limitPaperSize = "Letter";
				}

				getDeviceIntegrationAPI()
						.setDeviceConfig(
								getDeviceId(),
								"ext-device.xerox.limit-reference.paper-size",
								limitPaperSize);
			}

			v = getDeviceIntegrationAPI().getDeviceConfig(
					getDeviceId(),
					"ext-device.xerox.limit-reference.duplex");
			if (StringUtils.isBlank(v)) {
				getDeviceIntegrationAPI().setDeviceConfig(
						getDeviceId(),
						"ext-device.xerox.limit-reference.duplex", "N");
			}
		}

		String v = getDeviceIntegrationAPI().getDeviceConfig(
				getDeviceId(),
				"ext-device.xerox.use-https-for-offbox-validation");

		// A blank setting is stored as an explicit default, so later reads and the configuration
		// screen see a value.
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(
					getDeviceId(),
					"ext-device.xerox.use-https-for-offbox-validation",
					"DEFAULT");
		}

		v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
				"ext-device.xerox.login-instruction");
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(),
					"ext-device.xerox.login-instruction", "DEFAULT");
		}

		v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
				"ext-device.xerox.card.magstripe-track-no");
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(),
					"ext-device.xerox.card.magstripe-track-no", "2");
		}

		final int DEFAULT_JOB_DOWNLOAD_PERIOD_MINS = 5;

		// -1 means "not parsed"; an unparseable number leaves it unchanged and falls back to the
		// default below.
		int periodMins = -1;
		_jobDownloadPeriodMillis = -1;

		v = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
				"ext-device.xerox.job-download-period-mins");

		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI().setDeviceConfig(
					getDeviceId(),
					"ext-device.xerox.job-download-period-mins",
					String.valueOf(DEFAULT_JOB_DOWNLOAD_PERIOD_MINS));

			periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
		} else {

			try {
				periodMins = Integer.parseInt(v);
			} catch (NumberFormatException nfe) {
				logger.error("Invalid job-download-period-mins"
						+ " setting for device: " + getFullDeviceName()
						+ ". Value: " + v);
			}
		}

		// Unparseable input gives 5 minutes and 0 is raised to 1 minute. Example: "15" gives 15 *
		// 60 * 1000 = 900000 ms.
		if (periodMins == -1) {
			periodMins = DEFAULT_JOB_DOWNLOAD_PERIOD_MINS;
		} else if (periodMins == 0) {
			periodMins = 1;
		}

		// The long literal keeps the multiplication in long arithmetic.
		_jobDownloadPeriodMillis = periodMins * 60 * 1000L;

		final int DEFAULT_JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS = supportsZeroStop() ? 30
				: 10;

		_jobDownloadAfterLoginPeriodMillis = -1;
		int afterLoginPeriodSecs = -1;

		v = getDeviceIntegrationAPI()
				.getDeviceConfig(
						getDeviceId(),
						"ext-device.xerox.job-download-after-login-period-secs");

		// A blank value is stored as "DEFAULT". Both "DEFAULT" and unparseable input use the
		// built-in default, and values below MIN_POLL_TIME_SECS are raised to it. Example: "2"
		// becomes 5, giving 5000 ms.
		if (StringUtils.isBlank(v)) {
			getDeviceIntegrationAPI()
					.setDeviceConfig(
							getDeviceId(),
							"ext-device.xerox.job-download-after-login-period-secs",
							"DEFAULT");
		} else if (!"DEFAULT".equals(v)) {

			try {
				afterLoginPeriodSecs = Integer.parseInt(v);

			} catch (NumberFormatException nfe) {
				logger.error("Invalid ext-device.xerox.job-download-period-after-login-secs"
						+ " setting for device: " + getFullDeviceName()
						+ ". Value: " + v);
			}
		}

		if (afterLoginPeriodSecs == -1) {
			afterLoginPeriodSecs = DEFAULT_JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS;
		} else if (afterLoginPeriodSecs < MIN_POLL_TIME_SECS) {
			logger.debug("Period after login too fast: "
					+ afterLoginPeriodSecs + " Setting to "
					+ MIN_POLL_TIME_SECS + " secs");
			afterLoginPeriodSecs = MIN_POLL_TIME_SECS;
		}

		_jobDownloadAfterLoginPeriodMillis = afterLoginPeriodSecs * 1000L;
	}
}
