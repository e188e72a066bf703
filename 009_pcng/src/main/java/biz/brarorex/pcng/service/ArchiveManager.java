package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StringUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface ArchiveManager {

    /** Fixed format for thumbnails */
    public static final ArchiveImageFormat THUMBNAIL_FORMAT = ArchiveImageFormat.PNG;
    /**
     * Thumbnail bounds in pixels, 200 wide by 500 high, used with the fixed THUMBNAIL_FORMAT.
     */
    public static final int THUMBNAIL_WIDTH_PX = 200;
    public static final int THUMBNAIL_HEIGHT_PX = 500;


	/**
	 * Every non-null DB string of ArchiveStatus starts with this prefix, for example "#DELETED".
	 */
	public static final String STATUS_PREFIX = "#";

	/**
	 * Archived and ArchivingDisabled both have a null DB string, so the DB value alone cannot tell
	 * them apart.
	 */
	public enum ArchiveStatus {Archived(null), PrinterDisabled("#PRINTER"), UserDisabled("#USER"),
        Deleted("#DELETED"), DiskFull("#DISKFULL"), UnsupportedJobType("#JOBTYPE"), OtherNotArchived("#OTHER"),
        ArchivingDisabled(null), ScriptDisabled("#SCRIPT");

		private static final Log logger = LogFactory.getLog(ArchiveStatus.class);
		private @Nullable final String _dbString;

		/**
		 * The parameter is stored unchanged as the DB string, prefix included.
		 */
		private ArchiveStatus(@Nullable String suffix) {
			_dbString = suffix;
		}

		public boolean isArchived() {
			return this == Archived;
		}

		public String getDBString() {
			return _dbString;
		}
		/**
		 * Null or empty maps to ArchivingDisabled. No string ever maps to Archived, because its DB
		 * string is null and equals(null) is false. Any unknown value is logged and read as
		 * OtherNotArchived, so this lookup never throws for unknown input.
		 */
		public static ArchiveStatus getFromDBString(String dbString) {
			if (dbString == null || dbString.length() == 0) {
				return ArchivingDisabled;
			}
			for (ArchiveStatus status : ArchiveStatus.values()) {
				if (dbString.equals(status.getDBString())) {
					return status;
				}
			}
			logger.warn("Unknown archive status string, assume not archived: " + dbString);
			return OtherNotArchived;
		}
	}

	public static class ArchiveInfo {

		private final ArchiveStatus _status;
		private final @CheckForNull String _archivePath;

		/**
		 * Shared instance with status ArchivingDisabled and no path, which satisfies the
		 * constructor rules.
		 */
		public static final ArchiveInfo ARCHIVING_DISABLED = new ArchiveInfo(ArchiveStatus.ArchivingDisabled, null);

		/**
		 * Enforces three rules: status is never null, Archived always has a non-blank path, and
		 * every other status has a null path. For example, (Archived, " ") and (Deleted, "x") both
		 * throw IllegalArgumentException, and a null status throws NullPointerException.
		 */
		public ArchiveInfo(ArchiveStatus status, @Nullable String archivePath) {
			Preconditions.checkNotNull(status);
			Preconditions.checkArgument(status != ArchiveStatus.Archived || !org.apache.commons.lang.StringUtils.isBlank(archivePath),
					"Archived status must always have an archive path.");
			Preconditions.checkArgument(status == ArchiveStatus.Archived || archivePath == null,
					"Archive path must be null unless archived");
			_status = status;
			_archivePath = archivePath;
		}

		public ArchiveStatus getStatus() {
			return _status;
		}

		public boolean isArchived() {
			return _status.isArchived();
		}

		public @CheckForNull String getArchivePath() {
			return _archivePath;
		}

		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this).append("status", _status).append("path", _archivePath)
					.toString();
		}
	}

	public boolean isArchivingEnabled();

	public void setArchivingEnabled(boolean enabled);

    /**
     * Validates the current archive location ({@link #getArchiveBasePath()}).
     */
	public Pair<Boolean, String> validateArchiveLocation();

	public ArchiveStatus shouldJobBeArchived(PrintWorkflowState printWorkflowState, PrintEvent requestOrJobStartedEvent);

	/** @return the base path. */
	public String getArchiveBasePath();

	public void setArchiveBasePath(@Nullable String directory);

	/**
	 * Returns configured minimum free space on the archive disk.
	 */
	public int getArchiveMinFreeSpaceMb();

	public void setArchiveMinFreeSpaceMb(int minMb);

	/**
	 * Returns the number of days to retain archived files.
	 */
	public int getArchiveKeepFilesForDays();

	public void setArchiveKeepFilesForDays(int days);

	/**
	 * Returns the remaining free space in the archive disk partition.
	 */
	public int getFreeSpaceInArchiveMb();

	/** True if free archive space is less than the minimum. */
	public boolean isBelowMinFreeSpace();

	public void notifyPdlCopyComplete(String jobUid, String sourcePath, String targetPath, String pdlType);

	public void notifyPrintJobMetaDataAvailable(PrintEvent event);

	public void deleteUneededArchiveFiles();

	public String constructImageUrl(String clientUid, String jobUid,
			int width, int height,
			@Nullable Integer pageNumber,
			@Nullable Integer copyNumber, ArchiveImageFormat format);

	/**
	 * This class does not tie the nullable image to the status. toString prints only the status.
	 */
	public static class GetImageResponse {
		private final ImageStatus _imageStatus;
		private final @Nullable BufferedImage _image;

		public GetImageResponse(ImageStatus imageStatus, @Nullable BufferedImage image) {
			_imageStatus = imageStatus;
			_image = image;
		}

		public ImageStatus getImageStatus() {
			return _imageStatus;
		}

		public @CheckForNull BufferedImage getImage() {
			return _image;
		}

		@Override
		public String toString() {
			return String.valueOf(getImageStatus());
		}
	}
	/**
	 * Indicates the status when requesting an image.
	 */
	public enum ImageStatus {
		/** Image exists and being returned */
		Exists,

		/**
		 * Image not yet available. Try again.
		 */
		Pending,

		/**
		 * The document is not archived.
		 */
		NotArchived,

		/**
		 * The image is not available because of an error or lack of support for the PDL type.
		 */
		NotAvailableErrorOrUnsupported,

		/**
		 * A component required to process the request is unavailable.
		 */
		NotAvailableMissingComponent,

		/**
		 * The request had invalid arguments.
		 */
		InvalidRequest,


		/**
		 * The image is missing because the PDL had fewer pages than expected.
		 */
		NotAvailableLessPagesThanExpected;

	}

	/**
	 * Format to use for generating images.
	 */
	public static enum ArchiveImageFormat {
		/**
		 * This is the only constant, so any non-null ArchiveImageFormat, THUMBNAIL_FORMAT
		 * included, is PNG.
		 */
		PNG("png");


		private String _extension;


		ArchiveImageFormat(String extension) {
			_extension = extension;
		}

		public String getExtension() {
			return _extension;
		}

		/**
		 * Lowers the input with StringUtils.lowerCaseUS and compares it with each format's
		 * extension. Returns null when the lowered value is null or no extension matches, so
		 * callers must handle null.
		 */
		public @CheckForNull static ArchiveImageFormat valueOfExtension(String extension) {
			String extensionLower = StringUtils.lowerCaseUS(extension);
			if (extensionLower == null) {
				return null;
			}
			for (ArchiveImageFormat aif : ArchiveImageFormat.values()) {
				if (aif.getExtension().equals(extensionLower)) {
					return aif;
				}
			}
			return null;
		}
	}




	/**
	 * Returns the image if it exists, otherwise queues its creation.
	 *
	 * @param userUid uid of the user
	 * @param jobUid uid of the job
	 * @param imageWidthPixels in pixels.
	 * @param imageHeightPixels in pixels.
	 * @param copyNumber the copy of the page
	 * @param pageNumber the page number of the document
	 * @param interactive whether the request is interactive
	 * @param format the image format
	 */
	public GetImageResponse getImageOrQueueCreation(final String userUid,
											final String jobUid,
	                                                final int imageWidthPixels,
	                                                final int imageHeightPixels,
	                                                @Nullable final Integer copyNumber,
	                                                @Nullable final Integer pageNumber,
	                                                final boolean interactive,
	                                                final ArchiveImageFormat format) throws IOException;

	/**
	 * Deletes the archived data of a job.
	 */
	public void deleteJob(String jobUid, String pdlType);


	/**
	 * Get the PDL types currently supported for conversion to images.
	 */
	public Set<PdlType> getPdlTypesCurrentlySupported();

	/**
	 * Cached version of {@link #getPdlTypesCurrentlySupported()}.
	 */
	public Set<PdlType> getPdlTypesCurrentlySupportedCached();

	/**
	 * Get the PDL types that may be supported for conversion to images on the server OS.
	 */
	public Set<PdlType> getPdlTypesPotentiallySupportedByOs();

	/**
     * Get the suggested PDL types.
     */
    public Set<PdlType> getSuggestedPdlTypes();


    /**
     * Retrieves the source PDL file from storage.
     */
    public @CheckForNull File getPdlFile(String userUid, String jobUid);
}
