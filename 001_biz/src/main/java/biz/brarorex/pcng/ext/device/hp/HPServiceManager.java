package biz.brarorex.pcng.ext.device.hp;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobType;

import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Registry of per-device HP services, keyed by device id.
 */
public interface HPServiceManager {

    /**
     * Registering an id that already exists replaces the earlier service.
     */
    DeviceService newService(SoapOutbound soapOutbound, long deviceId, String debugName,
            HPServiceManager.StatusCallback statusCallback);

    /**
     * Throws if no service is registered for the id.
     */
    void removeService(long deviceId) throws SetupException;

    /**
     * Looks up the device's service and passes it to the wrapper; an unknown id fails with
     * ServiceException.
     */
    void withDevice(long deviceId, DeviceWrapper deviceWrapper) throws ServiceException;

    /**
     * Receives the status text and whether jobs are open on the device.
     */
    interface StatusCallback {
        void updateExternalStatus(String statusMsg, boolean inUse);
    }

    interface DeviceWrapper {
        void run(DeviceService hpService) throws ServiceException;
    }

    interface DeviceService {
        DeviceService.DeviceUserSession getDeviceUserSession();

        /**
         * Called when user successfully logs in.
         *
         * @param username User name.
         */
        void userLoggedIn(String username);

        /**
         * Called when user successfully logs out.
         */
        void userLoggedOut();

        /**
         * Called when user selects an account.
         *
         * @param accountId The shared account id, or null for the personal account.
         */
        void selectAccount(Long accountId);

        /**
         * Calculates the "reference" cost of a copy page in terms of smallest monetary unit.
         */
        long calculateCopyPageCost(@Nullable PaperSizeEnum paperSize, boolean grayscale) throws ServiceException;

        /**
         * Calculates the cost of a copy, print or scan job in terms of smallest monetary unit.
         */
        long calculateJobCost(JobDetails jobDetails) throws ServiceException;

        /**
         * Check if color copying is allowed.
         */
        boolean allowColor();

        /**
         * Starts a new job.
         *
         * @param jobType the type of job
         * @param jobUsername name of owner of job
         * @param jobId unique id of job
         * @return the escrow amount in smallest monetary unit, or -1 if the job type is not enabled
         * @throws ServiceException device or server errors
         */
        long newJob(JobType jobType, String jobUsername, String jobId) throws ServiceException;

        /**
         * Complete a job.
         *
         * @param messageId The SOAP message id to ACK.
         * @param jobId The unique job to end.
         * @param jobCompleteLines The details of the completed job.
         */
        void jobComplete(String messageId, String jobId, List<JobDetails> jobCompleteLines);

        /**
         * Cancel a job.
         *
         * @param jobId The unique job to end.
         */
        void cancelJob(String jobId);

        /**
         * Updates the external status message of the device.
         */
        void updateStatus();

        /**
         * Heuristic detection of whether an ACK was missed, based on the age of the oldest job not yet ACKed.
         */
        boolean itLooksLikeWeMissedAnAck();

        /**
         * Sends any ACKs that are still pending.
         */
        void handlePendingAcks() throws SetupException;

        /**
         * The username is null when nobody is logged in; a null shared account id means the
         * personal account.
         */
        interface DeviceUserSession {
            @CheckForNull
            String getUsername();

            Locale getUserLocale();

            @CheckForNull
            Long getSelectedSharedAccountId();

            boolean isAccountSelectionRequired();
        }
    }
}
