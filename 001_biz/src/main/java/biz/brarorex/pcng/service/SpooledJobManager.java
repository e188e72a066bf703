package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobOrigin;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobStatus;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Service for retrieving and managing jobs held by the Web Print Provider module (also called
 * jobs in the spool). To query active and pending jobs, {@link SpooledJob} objects can
 * be loaded using the query methods. The state of the jobs can be then updated one at a time using
 * methods such as {@link #updateJobStatus(String, SpooledJobStatus)}.
 * <p />
 * Note, that the spooled jobs are NOT {@link biz.brarorex.pcng.domain.PrinterUsageLog}  which are
 * historic usage records and are queried with {@link UsageLogManager}.
 */
public interface SpooledJobManager
{

    /**
     * Starts (or confirms the start) of the spooled job manager. The method
     * is idempotent.
     */
    void start();

    /**
     * @return List of all active jobs (typically in the {@link SpooledJobStatus#PROCESSING} state).
     */
    List<SpooledJob> getActiveJobs();

    /**
     * Retrieves a list of spooled jobs filtered by the given type and status.
     *
     * @param jobType   the {@link SpooledJobOrigin} type filter, or {@code null} for all
     * @param statusNot the {@link SpooledJobStatus} status filter, or {@code null} for all
     * @return List of spooled jobs matching the requested {@code type} and {@code statusNot}
     */
    List<SpooledJob> getActiveJobs( @Nullable SpooledJobOrigin jobType, @Nullable SpooledJobStatus statusNot );

    /**
     * @param printProviderID providerID
     * @param printerName     name of the printer for which jobs are requested.
     * @return Get pending jobs (jobs in the PENDING_REPO_UPLOAD state) for a given provider and printer combination.
     */
    Collection<SpooledJob> getPendingJobsForPrintProvider( String printProviderID, String printerName );

    /**
     * If the system settings have been set to show the web print provider not active warning, this
     * method will return {@code true} only if the interval since the last time a web print provider
     * has checked in for jobs is above the pre-configured threshold of
     * {@link SettingsManager#getWebPrintProviderMinimumCheckInTimeSeconds()}.
     *
     * @param webPrinter The {@link Printer} for which the check for "Web Print Provider is not Active" must be done.
     * @return {@code true} if a warning should be made that no web print provider helper checked in recently
     * otherwise {@code false}
     */

    boolean showProviderNotActiveWarning( Printer webPrinter );

    /**
     * Get a spooled job using its entity ID.
     *
     * @param jobId the entity ID, NOT the external job ID
     * @return the job if found, {@code null} otherwise
     */
    @CheckForNull
    SpooledJob getJob( String jobId );

    /**
     * Get spooled jobs by their external job ID.
     *
     * @param externalJobId the job ID used externally to PCNG (e.g. what the user sees)
     * @return {@link List} of the spooled jobs found keyed by their external ID. If there are not jobs
     * with the given external job ID the list will be empty
     */
    List<SpooledJob> getJobsByExternalId( String externalJobId );

    /**
     * Update a spooled job in the data store.
     *
     * @param currentJobState an updated job to be stored in the datastore
     */
    void updateJob( SpooledJob currentJobState );

    /**
     * Update the status of a spooled job in the data store.
     *
     * @param jobId  the ID of the job to be updated in the datastore
     * @param status the new status
     * @return the job after the update
     */
    SpooledJob updateJobStatus( String jobId, SpooledJobStatus status );

    /**
     * @return List of MIME types supported by PCNG.
     */
    public Set<String> getSupportedMimeTypes();

    /**
     * This method is used for creation of the job records. Once a file is added to the job the system will
     * continue to transfer it to Account Server storage.
     *
     * @param jobType           - Email or Web Print
     * @param jobOwnerUserName  - user name of the job owner or null if unknown
     * @param targetPrinterId   - unique name of the target printer to be used when printing the job
     * @param jobTitle          - title of the job as known by the end user. This is viewable on the release stations.
     * @param jobOwnerEmail     - employees email for job to be published under
     * @param sessionIdentifier - e.g. GUID that identifies web download or email validation session
     * @param externalJobId     - (optional) an external ID of the job, if set will need to be unique in PCNG
     * @param originalFileName  - the original file name of the job as received on the original filer system
     * @return {@code CreateJobResult} containing the spooled job on success or a cancel status code otherwise
     */
    CreateJobResult createJob(
            SpooledJobOrigin jobType,
            @Nullable String jobOwnerUserName,
            String targetPrinterId,
            String jobTitle,
            String jobOwnerEmail,
            String sessionIdentifier,
            @Nullable String externalJobId,
            String originalFileName );

    /**
     * Add a PDL file to the spooled job.
     * @param jobId the job ID
     * @param pdlFile the PDL File
     * @param mimeType the MIME type
     * @return the update spooled job entry in the datastore
     */
    SpooledJob addPdlFileToJob( String jobId, File pdlFile, MimeType mimeType );


    /**
     * Add a PDL stream to the spooled job.
     * @param jobId the job ID
     * @param pdlStream the PDL File
     * @param mimeType the MIME type
     * @return the update spooled job entry in the datastore
     */
    SpooledJob addPdlFileToJob( String jobId, InputStream pdlStream, MimeType mimeType );

    /**
     * Add a ticket file to the spooled job.
     * @param jobId the job ID
     * @param pdlFile the ticket PDL file
     * @return the update spooled job entry in the datastore
     */
    SpooledJob addTicketFileToJob( String jobId, File pdlFile );

    /**
     * Force a spooled job to be removed from the spool datastore and remove any PDL on the file system
     * @param jobId the target job ID
     */
    void deleteJobImmediately( String jobId );

    /**
     * Get the system base path for storing spool files. This defaults to 'py', 'pdl', 'ticket' directories under the
     * system temp directory.
     *
     * @return the base path under which spool files are stored
     */
    String getBasePath();

    /**
     * Set the system base path for storing spool files. If the path is set to {@code null} the base path reverts
     * to the default temp directory under which the 'py', 'pdl' and 'ticket' can be found.
     *
     * @param basePath the new storage path (or {@code null} to revert to the default)
     */
    void setBasePath( @Nullable String basePath );

    /**
     * Get the system option to determine how email jobs from unknown or not verified email addresses are handled.
     *
     * @return the configured system option
     */
    SpooledJobFromUnknownEmailOption getJobFromUnknownEmailOption();

    /**
     * Set the system option to determine how email jobs from unknown and/or unverified email address are handled.
     *
     * @param option one of the options specified in {@link SpooledJobFromUnknownEmailOption}
     */
    void setJobFromUnknownEmailOption( SpooledJobFromUnknownEmailOption option );

    /**
     * Returns the configured notification title template when an unknown or not verified email address job arrives.
     *
     * @return the notification title template string
     */
    String getJobFromUnknownEmailCanceledNotificationTitleTemplate();

    /**
     * Sets the notification title template to be used when a job comes from an unknown and/or not verified email
     * address. The configured string can be any arbitrary text that also includes substitution parameters. The
     * allowed parameters include:
     * <ul>
     * <li>{email}: The email address job email is coming from</li>
     * <li>{filename}: The job file name</li>
     * </ul>
     * The search for parameters is <i>case sensitive</i>. If some parameters are not found they will simply not
     * be included.
     *
     * @param titleTemplate the notification title
     */
    void setJobFromUnknownEmailCanceledNotificationTitleTemplate( String titleTemplate );

    /**
     * Returns the configured notification message template when an unknown or not verified email address job arrives.
     *
     * @return the notification message template string
     */
    String getJobFromUnknownEmailCanceledNotificationMessageTemplate();

    /**
     * Sets the notification message template to be used when a job comes from an unknown and/or not verified email
     * address. The configured string can be any arbitrary text that also includes substitution parameters. The
     * allowed parameters include:
     * <ul>
     * <li>{email}: The email address job email is coming from</li>
     * <li>{filename}: The job file name</li>
     * <li>{documentLink}: A clickable link to the original email document</li>
     * </ul>
     * The search for parameters is <i>case sensitive</i>. If some parameters are not found they will simply not
     * be included.
     *
     * @param messageTemplate the notification message
     */
    void setJobFromUnknownEmailCanceledNotificationMessageTemplate( String messageTemplate );

    /**
     * Returns {@code true} if user notifications for jobs which require user action are enabled, {@code false} otherwise.
     * @return {@code true} or {@code false}
     */
    boolean isJobRequiresActionNotificationEnabled();

    /**
     * If set to {@code true} user notifications for jobs which require user action are enabled, if {@code false} disabled.
     *
     * @param notify whether to notify the owner of a job which requires action
     */
    void setJobRequiresActionNotificationEnabled( boolean notify );

    /**
     * Returns the configured number of seconds after which user notifications of jobs awaiting action are generated
     * @return the number of seconds to delay sending notifications
     */
    int getJobRequiresActionNotificationDelaySeconds();

    /**
     * Returns the configured notification title template when jobs awaiting user action arrive.
     *
     * @return the notification title template string
     */
    String getJobRequiresActionNotificationTitleTemplate();

    /**
     * Sets the notification title template to be used when a job awaits user action. The configured
     * string can be any arbitrary text that also includes substitution parameters. The
     * allowed parameters include:
     * <ul>
     * <li>{email}: The user's email address</li>
     * <li>{filename}: The job file name</li>
     * </ul>
     * The search for parameters is <i>case sensitive</i>. If some parameters are not found they will simply not
     * be included.
     *
     * @param titleTemplate the notification title
     */
    void setJobRequiresActionNotificationTitleTemplate( String titleTemplate );

    /**
     * Returns the configured notification message template when jobs awaiting action arrive.
     *
     * @return the notification message template string
     */
    String getJobRequiresActionNotificationMessageTemplate();

    /**
     * Sets the notification message template to be used when a job awaits user action. The configured
     * string can be any arbitrary text that also includes substitution parameters. The
     * allowed parameters include:
     * <ul>
     * <li>{firstname}: The employees first name</li>
     * <li>{lastname}: The employees last name</li>
     * <li>{email}: The email address job email is coming from</li>
     * <li>{filename}: The job file name</li>
     * <li>{documentList}: A list of clickable links to the spooled email documents awaiting action</li>
     * </ul>
     * The search for parameters is <i>case sensitive</i>. If some parameters are not found they will simply not
     * be included.
     *
     * @param messageTemplate the notification message
     */
    void setJobRequiresActionNotificationMessageTemplate( String messageTemplate );

    /**
     * Send the PCNG "Job Requires Action" notification for the spooled job.
     *
     * @param jobId the spooled job ID
     */
    void sendJobRequiresActionNotification( String jobId );

    /**
     * Handles all spooled jobs coming from unknown emails addresses when a new
     * email is assigned to a user profile.  The assigned email will be matched up to any spooled jobs from unknown
     * sender and have their status changed from VALIDATE_EMAIL to PENDING assuming all other conditions are met.
     *
     * @param emailAssignedEvent the email addition event
     */
    void matchJobsFromUnverifiedEmailToUser( User.EmailAssignedEvent emailAssignedEvent );

    /** System events for signalling spooled job status has been updated */
    public class SpooledJobStatusUpdatedEvent
    {

        /**
         * The job as it stands after the update, so the status it carries is the new one.
         * Listeners read the transition by comparing that status with _oldStatus.
         */
        private final SpooledJob _currentJobState;
        /**
         * The status before the update. Together with the job's current status it tells listeners
         * which transition happened, for example a move out of VALIDATE_EMAIL.
         */
        private final SpooledJobStatus _oldStatus;

        /**
         * Create an event object for the given spooled job and the status it had before the update.
         *
         * @param currentJobState the updated spooled job object
         * @param oldStatus        the old status of the spooled job object
         */
        public SpooledJobStatusUpdatedEvent( final SpooledJob currentJobState, final SpooledJobStatus oldStatus )
        {
            // Stored as given, with no null check and no copy. Later changes made to that job
            // object through another reference show up in this event too.
            _currentJobState = currentJobState;
            // Not checked against the job's current status, so an event may carry equal old and
            // new statuses if a caller publishes one without a real change.
            _oldStatus = oldStatus;
        }

        /** @return the current job state including status after the update */
        public SpooledJob getCurrentJobState()
        {
            // Returns the same reference held by the event. Changing it changes what every other
            // listener of this event sees.
            return _currentJobState;
        }

        /** @return the old status before the update */
        public SpooledJobStatus getOldStatus()
        {
            // May be null if the creator passed null; the constructor does not reject it.
            return _oldStatus;
        }

        /**
         * Includes both fields under the names currentJobState and oldStatus, so a logged event
         * shows the job and the status it came from.
         */
        @Override
        public String toString()
        {
            // The job's own toString output is embedded here, so whatever the job prints becomes
            // part of every event log line.
            return ObjectUtils.createToStringBuilder( this )
                    .append( "currentJobState", _currentJobState )
                    .append( "oldStatus", _oldStatus )
                    .toString();
        }
    }

    /** Result of a job creation request */
    public class CreateJobResult
    {

        /** Possible status codes */
        public enum Status
        {
            /** Success will always have a job object */
            SUCCESS,

            /** Cancel will never have a job object */
            CANCEL
        }

        /**
         * Set once; the class has no setters, so a result cannot change after it is handed out.
         */
        private final Status _status;
        /**
         * Held as an Optional built with ofNullable, so this field is never null even when no job
         * was given.
         */
        private final Optional<SpooledJob> _job;

        /**
         * Create a result object for the given status and spooled job.
         *
         * @param status the status of the operation
         * @param job    the spooled job object in case the operation is not canceled
         */
        public CreateJobResult( final Status status, final @Nullable SpooledJob job )
        {
            // The constructor does not check that status and job agree. Callers must pair SUCCESS
            // with a job and CANCEL with null to keep the rule stated on Status.
            _status = status;
            // Passing null gives an empty Optional rather than a null field. That is why getJob()
            // never returns null and callers test presence instead.
            _job = Optional.ofNullable( job );
        }

        /** The status of the operation */
        public Status getStatus()
        {
            // Read this before the Optional. It is the value that says whether the job was
            // created; an empty Optional alone does not say why.
            return _status;
        }

        /** The spooled job resulting from the operation if its status is {@link Status#SUCCESS} */
        public Optional<SpooledJob> getJob()
        {
            // Empty whenever the result was built with a null job, which by the Status contract
            // means CANCEL.
            return _job;
        }
    }

    /** The system option to be selected for handling jobs coming from unknown and/or unverified email addresses. */
    public enum SpooledJobFromUnknownEmailOption
    {
        /**
         * Jobs from any unverified or unknown emails are directly cancelled (not put into the VERIFY_EMAIL status) and no notifications
         * will be sent
         */
        CANCEL,

        /**
         * Jobs from any unverified or unknown emails are directly cancelled (not put into the VERIFY_EMAIL status) and a
         * notification will be sent to the owner (if identified)
         */
        CANCEL_AND_NOTIFY,

        /** Jobs from any unverified or unknown emails are put into the VERIFY_EMAIL state awaiting user action */
        VERIFY_EMAIL;

        /**
         * Get the localized description of the option.
         *
         * @param locale the target locale
         * @return the localized description of the option
         */
        public String getLocalizedDescription( Locale locale )
        {
            // The message key is built from the constant name, for example
            // "SpooledJobManager.SpooledJobFromUnknownEmailOption.CANCEL_AND_NOTIFY". Renaming a
            // constant changes its key, so the message bundle for this class needs a matching
            // entry.
            return Messages.getString( SpooledJobManager.class,
                    locale,
                    "SpooledJobManager.SpooledJobFromUnknownEmailOption." + name() );
        }
    }
}
