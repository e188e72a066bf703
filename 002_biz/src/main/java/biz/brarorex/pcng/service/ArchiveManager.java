package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StringUtils;

import com.google.common.base.Preconditions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ArchiveManager extends BaseArchiveManager
{
    ArchiveImageFormat THUMBNAIL_FORMAT = ArchiveImageFormat.PNG;

    int THUMBNAIL_WIDTH_PX = 200;

    int THUMBNAIL_HEIGHT_PX = 500;

    /**
     * Every non-null ArchiveStatus database string starts with this prefix, for example "#USER".
     */
    String STATUS_PREFIX = "#";

    public enum ImageStatus
    {
        /** If it's exists the thumbnail exists and can be shown now. */
        Exists,

        /** If it's pending, then the thumbnail should be available soon, so can be polled for later. */
        Pending,

        /** Not for this job - not archived. */
        NotArchived,

        /** Not for this job - failed due to an error, or is unsupported. */
        NotAvailableErrorOrUnsupported,

        /** Not for this job - has a missing component. */
        NotAvailableMissingComponent,

        /** Not for this job - invlaid request, i.e. bad width */
        InvalidRequest,

        /** Not for this job - less pages than expected, though may be transient during conversion */
        NotAvailableLessPagesThanExpected
    }

    /**
     * Pairs an image status with an optional image. The image may be null, so check the status
     * before using it.
     */
    public static class GetImageResponse
    {
        private final ImageStatus _imageStatus;
        @Nullable
        private final BufferedImage _image;

        public GetImageResponse (final ImageStatus imageStatus, @Nullable final BufferedImage image)
        {
            _imageStatus = imageStatus;
            _image = image;
        }

        public ImageStatus getImageStatus ()
        {
            return _imageStatus;
        }

        @Nullable
        public BufferedImage getImage ()
        {
            return _image;
        }

        @Override
        public String toString ()
        {
            // Shows only the status and never the image, so logging a response stays short.
            return String.valueOf(getImageStatus());
        }
    }

    /**
     * Each status maps to a database string. Archived, ArchivingDisabled and ArchivingUnavailable
     * map to null, so getFromDBString never returns them by matching a string.
     */
    public enum ArchiveStatus
    {
        /** If it's archived, and hence maybe retrieved from the archive dir. */
        Archived(null),

        /** Not archived because we don't archive for this printer according to setting on printer. */
        PrinterDisabled("#PRINTER"),

        /** Not archived because we don't archive for this user. */
        UserDisabled("#USER"),

        /** Not archived (or will be removed at next clean up) because the job has been deleted. */
        Deleted("#DELETED"),

        /** Not archived because it's disabled due to there not being enough disk space. */
        DiskFull("#DISKFULL"),

        /** Not archived because PDL is not supported. */
        UnsupportedJobType("#JOBTYPE"),

        /** Other reason not archived. */
        OtherNotArchived("#OTHER"),

        /** Archiving is disabled. */
        ArchivingDisabled(null),

        /** Not archived because it was disabled by a script. */
        ScriptDisabled("#SCRIPT"),
        
        /** Not archived because archiving is unavailable. */
        ArchivingUnavailable(null),

        
        ScanActionDisabled("#SCANACTION");
        ;

        private static final Logger logger = LoggerFactory.getLogger(ArchiveStatus.class);

        @Nullable
        private final String _dbString;

        private ArchiveStatus (@Nullable final String dbString)
        {
            _dbString = dbString;
        }

        public boolean isArchived ()
        {
            return (this == Archived);
        }

        @Nullable public String getDBString ()
        {
            return _dbString;
        }

        /**
         * Null or empty input gives ArchivingDisabled. An unmatched string gives OtherNotArchived
         * after a warning. Matching is exact and case-sensitive, so "#user" does not match
         * UserDisabled.
         */
        public static ArchiveStatus getFromDBString (final String s)
        {
            if (org.apache.commons.lang.StringUtils.isEmpty(s))
                return ArchivingDisabled;

            for (final ArchiveStatus status : ArchiveStatus.values())
            {
                // The string is the receiver of equals, so the null database strings of some
                // statuses never match and never throw.
                if (s.equals(status.getDBString()))
                    return status;
            }

            // Just for logging so we know.
            logger.warn("Unknown archive status string, assume not archived: {}", s);

            return OtherNotArchived;
        }
    }

    /**
     * Invariant: the path is non-blank exactly when the status is Archived. For every other status
     * the path is null.
     */
    public class ArchiveInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final ArchiveStatus _status;

        @Nullable
        private final String _archivePath;

        /**
         * Shared instance for the disabled case, with no path.
         */
        public static final ArchiveInfo ARCHIVING_DISABLED = new ArchiveInfo(ArchiveStatus.ArchivingDisabled, null);

        public ArchiveInfo (final ArchiveStatus status, @Nullable final String archivePath)
        {
            Preconditions.checkNotNull(status);
            // Archived with a null, empty or blank path fails with IllegalArgumentException.
            Preconditions.checkArgument((status != ArchiveStatus.Archived) || !org.apache.commons.lang.StringUtils.isBlank(archivePath), "Archived status must always have an archive path.");
            // Any status other than Archived that comes with a path fails, even when the path is
            // empty.
            Preconditions.checkArgument((status == ArchiveStatus.Archived) || (archivePath == null), "Archive path must be null unless archived");

            _status = status;
            _archivePath = archivePath;
        }

        public ArchiveStatus getStatus ()
        {
            return _status;
        }

        public boolean isArchived ()
        {
            return _status.isArchived();
        }

        /**
         * Only valid contents if isArchived()
         */
        @Nullable public String getArchivePath ()
        {
            return _archivePath;
        }

        @Override
        public String toString ()
        {
            return ObjectUtils.createToStringBuilder(this)
                    .append("status", _status)
                    .append("path", _archivePath)
                    .toString();
        }
    }

    /**
     * Image formats for archive pages. Each maps to a file extension without a leading dot.
     */
    public enum ArchiveImageFormat
    {
        PNG("png");

        private final String _extension;

        private ArchiveImageFormat (final String extension)
        {
            _extension = extension;
        }

        public String getExtension ()
        {
            return _extension;
        }

        /**
         * The lookup is case-insensitive, so "PNG" and "png" both give PNG. Null input, an unknown
         * extension or a leading dot such as ".png" gives null.
         */
        @Nullable
        public static ArchiveImageFormat valueOfExtension (final String extension)
        {
            final String extensionLower = StringUtils.lowerCaseUS(extension);

            // Covers null input, which returns null instead of throwing.
            if (extensionLower == null)
                return null;

            for (final ArchiveImageFormat aif : ArchiveImageFormat.values())
            {
                if (aif.getExtension().equals(extensionLower))
                    return aif;
            }

            return null;
        }
    }

    public void setArchivingEnabled (boolean enabled);

    public ArchiveStatus shouldJobBeArchived (final PrintWorkflowState printWorkflowState, PrintEvent printEvent);
    public void setArchiveBasePath (@Nullable String path);
    /**
     * Free space in the archive location, in megabytes.
     */
    public int getFreeSpaceInArchiveMb();

    /**
     * Called once a PDL copy of a job has been completed.
     */
    public void notifyPdlCopyComplete (String jobId, String pdlName, String sourcePath, String destinationPath);

    /**
     * Called when the meta data of a print job is available.
     *
     * @param event
     */
    public void notifyPrintJobMetaDataAvailable (PrintEvent event);

    /**
     * @param jobId                The global id of the job.
     * @param pageId               The id of the page.
     * @param width - must be > 0
     * @param height - must be >= 0. If 0 will be calculated from width, or use portrait if cannot be determined.
     * @param maxWidth - if this > 0 (it must be >= width), then when the request won't result in generating the thumbnail, instead it will return the thumbnail with this width.
     * @param maxHeight - see above
     * @param imageFormat
     * @return                     The url of the image.
     */
    public String constructImageUrl (
              String jobId,
              String pageId,
              int width,
              int height,
              @Nullable  Integer maxWidth,
              @Nullable  Integer maxHeight,
              final ArchiveImageFormat imageFormat);

    /**
     * Gets the image of the specified dimensions if it exists, in the specified archive Image format, optionally at a maximum height and/or width if it does not. if the image doesn't exist and a parameter requests it to be generated.
     *
     * @param jobId                The global id of the job.
     * @param pageId               The id of the page.
     * @param width - must be > 0
     * @param height - must be >= 0. If 0 will be calculated from width, or use portrait if cannot be determined.
     * @param maxWidth - if this > 0 (it must be >= width), then when the request won't result in generating the thumbnail, instead it will return the thumbnail with this width.
     * @param maxHeight - see above
     * @param createImageIfDoesntExist if true will queue the creation of the thumbnail of the specified dimensions.
     * @param imageFormat
     *
     * @return A GetImageResponse indicating the status and image or not.
     *
     * @throws IOException
     */
    public GetImageResponse getImageOrQueueCreation (String jobId, String pageId, int width, int height, @Nullable Integer maxWidth, @Nullable Integer maxHeight, boolean createImageIfDoesntExist, ArchiveImageFormat imageFormat) throws IOException;

    /**
     * Delete the job resources for the specified job.
     *
     * @param jobId
     * @param userName must match the userName in the diagnostics from the jobId if specified.
     */
    public void deleteJob (String jobId, String userName);

    /**
     * Get the PDL types that are currently supported and be relied upon immediately after the archive manager service has been initialized
     */
    public Set<PdlType> getPdlTypesCurrentlySupported();

    public Set<PdlType> getPdlTypesCurrentlySupportedCached();

    public Set<PdlType> getPdlTypesPotentiallySupportedByOs();

    public Set<PdlType> getSuggestedPdlTypes();

    /**
     * Gets the file with the specified pdlName for the specified job if present, and return null if not.
     *
     * @param jobId
     * @param pdlName
     * @return the file, or null
     */
    @Nullable public File getPdlFile (String jobId, String pdlName);
}
