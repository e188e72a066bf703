/*
 * Creates device sessions for vendors and tracks which device ids belong to each session. Session
 * creation runs its checks in a fixed order: a vendor id must be present, server setup must be
 * done, integration must be on, and the vendor key must pass, before the repository stores
 * anything. Every lookup by session id goes through getSession, which turns a missing session into
 * an InvalidSessionException. The one exception is hasDeviceInSession, which answers false
 * instead.
 */
package biz.brarorex.pcng.ext.device.session;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.device.session.EmbeddedSessionService;
import com.papercut.server.lang.device.session.InvalidSessionException;
import com.papercut.server.lang.device.session.VendorCredentials;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages external device sessions: creates them for validated vendors and keeps track of the
 * device ids registered with each session.
 */
@Service
public class EmbeddedSessionServiceImpl implements EmbeddedSessionService {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSessionServiceImpl.class);

    private final ConfigManager configManager;
    private final ExtDeviceIntegrationAPI extDeviceIntegrationAPI;
    private final SessionRepository sessionRepository;
    private final VendorKeys vendorKeys;

    @Autowired
    EmbeddedSessionServiceImpl(final ConfigManager configManager,
                               final ExtDeviceIntegrationAPI extDeviceIntegrationAPI,
                               final SessionRepository sessionRepository,
                               final VendorKeys vendorKeys) {
        this.configManager = configManager;
        this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
        this.sessionRepository = sessionRepository;
        this.vendorKeys = vendorKeys;
    }

    @Override
    public String createSession(final VendorCredentials credentials) {
        String vendorId = credentials.getVendorId();

        // The blank check runs before trimming, so an id made only of whitespace is rejected here
        // rather than becoming an empty id.
        if (StringUtils.isBlank(vendorId)) {
            throw new ApplicationException("No vendorId provided.");
        }

        if (!configManager.getBoolean("system.setup-completed")) {
            throw new ApplicationException("Server setup is not completed.");
        }

        if (!configManager.getBoolean("ext-device.integration-enabled")) {
            throw new ApplicationException("External device integration is not enabled in the server.");
        }

        // Normalized before validation and storage so that key checks and session records match
        // case-insensitively, for example " KM " becomes "km".
        vendorId = vendorId.toLowerCase().trim();

        validateVendorCredentials(vendorId, credentials.getVendorKey());

        // The check only matches the normalized id, so "PaperCut" from the caller also skips this
        // call.
        if (!vendorId.equals("papercut")) {
            extDeviceIntegrationAPI.vendorIntegrationAvailable(vendorId);
        }

        // Reached only after every check above has passed without throwing.
        return sessionRepository.create(vendorId);
    }

    @Override
    public void validate(final String sessionId) {
        final Session session = getSession(sessionId);
        // Refreshes the activity time so that regular validation keeps the session in use.
        session.updateActivityTime();

        logger.debug("Validated session {}", session);
    }

    /**
     * @return true if session is still valid and has the device id registered.
     */
    @Override
    public boolean hasDeviceInSession(long deviceId, final String sessionId) {
        // Reads the repository directly rather than through getSession, so an expired or unknown
        // session gives false and does not throw.
        final Session session = sessionRepository.retrieve(sessionId);
        if (session != null) {
            return session.hasDeviceId(deviceId);
        }
        return false;
    }

    /**
     * Registers the device id with the session. Throws an InvalidSessionException if the
     * session does not exist (for instance after it has expired).
     */
    @Override
    public void addDeviceToSession(long deviceId, final String sessionId) {
        final Session session = getSession(sessionId);
        session.addDeviceId(deviceId);

        logger.debug("Added device {} to session {}", deviceId, session);
    }

    @Override
    public String getVendorId(final String sessionId) {
        return getSession(sessionId).vendorId();
    }

    public String getVendorKey(final String vendorId) {
        // Yields an empty string when the vendor has no stored key.
        return vendorKeys.lookup(vendorId).orElse("");
    }

    @Override
    public Set<Long> getDeviceIds(final String sessionId) {
        // Callers get a read-only view, so device ids can only be added through
        // addDeviceToSession.
        return Collections.unmodifiableSet(getSession(sessionId).getDeviceIds());
    }

    private void validateVendorCredentials(final String vendorId, final String vendorKey) {
        vendorKeys.validate(vendorId, vendorKey);
    }

    private Session getSession(final String sessionId) {
        final Session session = sessionRepository.retrieve(sessionId);

        // The repository returns null for unknown ids, and this check turns that into the
        // exception every public lookup relies on.
        if (session == null) {
            throw new InvalidSessionException(sessionId);
        }

        return session;
    }

}
