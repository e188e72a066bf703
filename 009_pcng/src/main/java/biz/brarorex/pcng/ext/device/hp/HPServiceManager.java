package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * The HPServiceManager is responsible for creating and tracking
 * {@link DeviceService} instances per MFP.
 */
public interface HPServiceManager {

   /**
    * Creates and registers a new {@link DeviceService} instance for the
    * specified device ID, replacing any previously registered one.
    * 
    * @param soapOutbound outbound client for callbacks to the MFP.
    * @param deviceID the device ID.
    * @param serviceName the name for this service, used for debugging.
    */
   DeviceService newService(SoapOutbound soapOutbound, long deviceID,
         String serviceName, StatusCallback statusCallback) throws SetupException;

   /**
    * Removes the service instance for the specified device ID.
    * 
    * @throws SetupException if not found.
    */
   void removeService(long deviceID) throws SetupException;

   /**
    * Executes a {@link DeviceWrapper} with the {@link DeviceService} instance
    * for the specified MFP.
    * <p/>
    * 
    * @throws ServiceException if no service has been registered for the device
    *            yet.
    */
   void withDevice(long deviceID, DeviceWrapper deviceWrapper) throws ServiceException;

   /**
    * Defines a status callback.
    */
   interface StatusCallback {
      /**
       * Callback to update the 'external status', i.e. a message displayed in
       * the admin UI.
       * <p/>
       * 
       * @param msg the message.
       * @param inUse whether the service is busy handling at least one job.
       */
      void updateExternalStatus(String msg, boolean inUse);
   }

   /**
    * Defines a consumer action to use on a {@link DeviceService}.
    */
   interface DeviceWrapper {
      /**
       * @param deviceService the device service.
       * @throws ServiceException if the action fails.
       */
      void run(DeviceService deviceService) throws ServiceException;
   }

   /**
    * A service to manage an MFP: track jobs, set and clear user sessions,
    * calculate cost, create and close/cancel escrow transactions, etc.
    */
   interface DeviceService {

      /**
       * Returns the current device user session.
       */
      DeviceUserSession getDeviceUserSession();

      /**
       * Processes a user logged in event.
       */
      void userLoggedIn(String username);

      /**
       * Processes a select account event from the MFP.
       * 
       * @param sharedAccountId the shared account ID, or {@code null} for the
       *           user's personal account.
       */
      void selectAccount(Long sharedAccountId);

      /**
       * Processes a new job event event from the MFP.
       * 
       * @param jobType the MFP operation type.
       * @param jobUsername the username for the new job sent by the MFP, useful
       *           for troubleshooting in case of mismatches between the logged
       *           in user and the job session ('authenticated as' vs.
       *           'username sent in job encryption token', etc.).
       * 
       * @return the escrow amount scaled by cost setting decimals, or -1 if
       *         the device doesn't support the operation.
       */
      long newJob(ExtDeviceIntegrationAPI.JobType jobType, String jobUsername, String jobId) throws ServiceException;

      /**
       * Processes a query to determine whether the current user is allowed to
       * copy in color (RGB or CMYK).
       */
      boolean allowColor() throws ServiceException;

      /**
       * Processes a Job Complete notification event.
       * 
       * @param messageId the MessageID header value from the web services
       *           callback, to be sent back in a SOAP ACK message.
       * 
       * @param jobId the HP Job ID.
       * @param jobDetails the details of the job, consisting of even more than
       *           just the 'main' pages. Pretty much reads like a 'sub-job
       *           list'.
       */
      void jobComplete(String messageId, String jobId, List<ExtDeviceIntegrationAPI.JobDetails> jobDetails)
            throws SetupException;

      /**
       * Processes a Job Cancel notification event.
       * 
       * @param jobId the HP Job ID.
       */
      void cancelJob(String jobId);

      /**
       * Returns the cost of a single copy
       * <p/>
       * 
       * @param paperSize the paper size passed in from the HP device, or
       *           {@code null} for A4.
       * @param grayscale whether the page is to be printed as grayscale (or
       *           black and white).
       * @return cost scaled by cost setting decimals.
       */
      long calculateCopyPageCost(@Nullable PaperSizeEnum paperSize, boolean grayscale)
            throws ServiceException;

      /**
       * Calculates the job cost for the specified job detail object.
       * <p/>
       * 
       * @param jobDetails the job details object.
       * @return the cost of the job, scaled by cost setting decimals.
       */
      long calculateJobCost(ExtDeviceIntegrationAPI.JobDetails jobDetails) throws ServiceException;

      /**
       * Updates the external status for the device with:
       * <ul>
       * <li>current time
       * <li>active jobs
       * </ul>
       */
      void updateStatus();
      
      /**
       * Sends outstanding ACKs for jobs that were previously processed
       * but not yet ACK'ed.
       * <p/>
       * Pending ACKs are kept in the device config so they aren't lost
       * should the service restart.
       * <p/>
       */ 
      void handlePendingAcks() throws SetupException;

      /**
       * Defines a user selection including a possibly logged in user, and a
       * possibly selected shared account, as well as any UI locale override.
       */
      interface DeviceUserSession {

         /**
          * Returns the user name, or {@code null} if no user is logged in.
          */
         @CheckForNull
         String getUsername();

         /**
          * Returns the user's current locale, or an override.
          */
         Locale getUserLocale();

         /**
          * Gets the currently selected shared account for the user's session,
          * if any.
          */
         @CheckForNull
         Long getSelectedSharedAccountId();

         /**
          * Determines whether the user must select an account before starting
          * a job.
          */
         boolean isAccountSelectionRequired();
      }
   }
}
