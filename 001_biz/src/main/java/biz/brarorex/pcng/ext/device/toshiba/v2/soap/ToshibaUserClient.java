package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaPermissions;

import com.papercut.server.lang.ext.device.BasicUserDetails;

import java.util.Locale;

import javax.annotation.Nullable;

import jp.co.toshibatec.e_studio.common.MDSUserInfoType;
import jp.co.toshibatec.e_studio.common.OperationResultType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;
import jp.co.toshibatec.e_studio.userservice.userauthentication.LoginMDSResponseType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for MDS login and logout. close() releases the pooled port, so use try-with-resources and
 * make no calls after close.
 */
public class ToshibaUserClient extends ToshibaOutputManagementClientBase implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaUserClient.class);


    public ToshibaUserClient(final String hostname, final int port, final boolean secure, final boolean applyOkiFilter) {
        super(hostname, port, secure, applyOkiFilter);
    }


    /**
     * Logs this user into the MFP via MDS using the OutputManagementService.
     *
     * @param username - The username of the user to log in
     * @return True if the user was successfully logged in
     */
    public boolean loginMds(final String username, final @Nullable BasicUserDetails userDetails,
                            final ToshibaPermissions permissions, final @Nullable Locale locale) throws EBridgeServiceException {
        logger.info("Logging in user via MDS using loginMDS: {}, hostname: {}", username, hostname);

        // No balance and not unrestricted, so the user is sent with no quota.
        MDSUserInfoType mdsUser = createMdsUser(username, userDetails, permissions, locale, null, false);

        LoginMDSResponseType response = port.loginMDS(mdsUser);

        logger.debug("Logged in user via MDS using loginMDS: {}, hostname: {}, result: {}", username, hostname,
                response != null ? response.getResult() : null);
        // A null response counts as failure.
        return response != null &&
                OperationResultType.OPERATION_SUCCEEDED == response.getResult();
    }

    /**
     * Logs the current user out of the MFP.
     *
     * @return True if the user has been successfully logged out.
     */
    public boolean logoutMds() throws EBridgeServiceException {
        logger.info("Logging out current user via MDS.");
        OperationResultType result = port.logoutMDS();
        logger.debug("Logged out current user via MDS. Hostname: {}, result: {}", hostname, result);
        // Calling equals on the constant makes a null result count as failure.
        return OperationResultType.OPERATION_SUCCEEDED.equals(result);
    }

    @Override
    public void close() {
        logger.debug("Releasing port for device: {}", hostname);
        // The port field still refers to the released port, so it must not be used afterwards.
        portRef.release();
    }

}
