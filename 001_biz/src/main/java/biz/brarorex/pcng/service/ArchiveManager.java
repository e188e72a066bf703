package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the entry points for the print archiving feature.
 * while this will always be present, it may not archive anything if archiving
 * is not enabled.
 */
public interface ArchiveManager extends BaseArchiveManager {

  public static final ArchiveImageFormat THUMBNAIL_FORMAT = ArchiveImageFormat.PNG;
  public static final int THUMBNAIL_WIDTH_PX = 200;
  public static final int THUMBNAIL_HEIGHT_PX = 500;
  /**
   * Every non-null status DB string below starts with this prefix, e.g. #PRINTER.
   */
  public static final String STATUS_PREFIX = "#";

  public void setArchivingEnabled(boolean archivingEnabled);

  /**
   * Determine if the configuration allows/requires archiving of this job
   * (won't do full resolution of customisable configuration eg column mapper rules)
   */
  public ArchiveStatus shouldJobBeArchived(PrintWorkflowState printState, PrintEvent event);

  public void setArchiveBasePath(@Nullable String basePath);

  /**
   * Get free space in the archive store
   *
   * @return if archiving is not enabled will return 0, else free space (Megabytes = 1024*1024)
   */
  public int getFreeSpaceInArchiveMb();

  /**
   * Process pdl file when available and store print attributes for listener look up if print
   * metadata is not yet available for this job.
   */
  public void notifyPdlCopyComplete(String userName, String printer, String jobId, String location);

  /**
   * Triggered when amount of pages printed is known
   */
  public void notifyPrintJobMetaDataAvailable(PrintEvent printEvent);

  public String constructImageUrl(String userId, String documentId, int pageNumber, int actualDpiValue, @Nullable Integer widthPx, @Nullable Integer heightPx, ArchiveImageFormat format);

  public GetImageResponse getImageOrQueueCreation(String userId,
                                                  String documentId,
                                                  int pageNumber,
                                                  int actualDpiValue,
                                                  @Nullable Integer widthPx,
                                                  @Nullable Integer heightPx,
                                                  boolean ignoreCacheIfExists,
                                                  ArchiveImageFormat format) throws IOException;

  /**
   * Attempts to delete an archived job from the archive store.
   */
  public void deleteJob(String userId, String documentId);

  /**
   * Returns all of the PDL types that the system currently supports. This may vary at runtime,
   * depending on whether or not the PDL generator exists in the correct location, and what
   * OS and bitsize we are running.
   *
   * @return The set of all PDL Types currently supported by the system. This list will never change
   * at runtime to include new ones, but may change due to external factors such as system
   * configuration etc.
   */
  public Set<PdlType> getPdlTypesCurrentlySupported();

  /**
   * As {@link #getPdlTypesCurrentlySupported()} but may use a short-lived cache to avoid repeatedly
   * calculating an expensive set operation.
   */
  public Set<PdlType> getPdlTypesCurrentlySupportedCached();

  /**
   * Returns all of the PDL types that the system *thinks* it can support. This value is static for
   * the lifetime of the JVM (unless we are unit testing etc) and is based purely on the OS and
   * Bitsize the JVM is running.
   *
   * <p>The set returned by this method will always be a superset of {@link
   * #getPdlTypesCurrentlySupported()}.
   *
   * <p>If any of these PDL types are configured then on the current system then warning(s) will be
   * shown to the sysadmin.
   */
  public Set<PdlType> getPdlTypesPotentiallySupportedByOs();

  /**
   * Returns a suggested/recommended set of PdlTypes for the current system. This may vary depending
   * on the current operating system etc.
   */
  public Set<PdlType> getSuggestedPdlTypes();

  /**
   * Retrieves the PDL file for a specified document. Follows the same logic as {@link
   * #getImageOrQueueCreation} to retrieve the PDL file on-demand from the printer if required.
   *
   * @return The PDL file or null if there is no archived PDL for the specified document and it
   * cannot be retrieved.
   */
  @Nullable
  public File getPdlFile(String userId, String documentId);


  /**
   * Archive information for an individual print entry.
   */
  public static class ArchiveInfo implements Serializable {

    /**
     * Instances are Serializable. Changing the fields without changing this id can break reading
     * previously serialized instances.
     */
    private static final long serialVersionUID = 1L;
    private final ArchiveStatus _status;
    @Nullable
    private final String _archivePath;

    public ArchiveInfo(ArchiveStatus status, @Nullable String archivePath) {
      // Status is required. The two checks below keep the path non-blank exactly when the status
      // is Archived.
      Preconditions.checkNotNull(status);
      Preconditions.checkArgument(status != ArchiveStatus.Archived || !StringUtils.isBlank(archivePath), "Archived status must always have an archive path.");
      // For example, new ArchiveInfo(Archived, " ") and new ArchiveInfo(Deleted, "x") both throw
      // IllegalArgumentException.
      Preconditions.checkArgument(status == ArchiveStatus.Archived || archivePath == null, "Archive path must be null unless archived");

      _status = status;
      _archivePath = archivePath;
    }

    public ArchiveStatus getStatus() {
      return _status;
    }

    public boolean isArchived() {
      return _status.isArchived();
    }

    @Nullable
    public String getArchivePath() {
      return _archivePath;
    }

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("status", _status)
          .append("path", _archivePath)
          .toString();
    }

    /**
     * Shared instance for jobs skipped because archiving is off, with no path.
     */
    public static final ArchiveInfo ARCHIVING_DISABLED = new ArchiveInfo(ArchiveStatus.ArchivingDisabled, null);
  }

  /**
   * The archive details for this Summary Event, see {@link ArchiveInfo}
   * Archive path is stored in its own field.
   * See {@link ArchiveInfo#getArchivePath()}
   */
  public static enum ArchiveStatus {
    // archive path is stored in it's own field, as it's not a column specific to this value.
    Archived(null),
    /**
     * These strings are written to the database and matched back by getFromDBString, so changing
     * one stops stored values from being recognised.
     */
    PrinterDisabled("#PRINTER"),
    UserDisabled("#USER"),
    Deleted("#DELETED"),
    DiskFull("#DISKFULL"),
    UnsupportedJobType("#JOBTYPE"),
    OtherNotArchived("#OTHER"),
    // archiving disabled at system level
    ArchivingDisabled(null),
    // archiving not available for script reason
    ScriptDisabled("#SCRIPT"),
    // archiving temporarily unavailable
    ArchivingUnavailable(null),
    // scan to *
    ScanActionDisabled("#SCANACTION");

    private static final Logger logger = LoggerFactory.getLogger(ArchiveStatus.class);
    @Nullable
    private final String _dbString;

    /**
     * A null dbString means the status has no stored marker of its own. Archived relies on the
     * path field instead.
     */
    ArchiveStatus(@Nullable String dbString) {
      this._dbString = dbString;
    }

    public boolean isArchived() {
      return this == Archived;
    }

    /**
     * This string will be written to the database
     * in the event a path is not set. This string will be displayed
     * to non-owners of the event in the UI.
     */
    @Nullable
    public String getDBString() {
      return _dbString;
    }

    /**
     * Null or empty maps to ArchivingDisabled. Statuses with a null DB string never match, so
     * Archived and ArchivingUnavailable are never returned from here.
     */
    public static ArchiveStatus getFromDBString(String archive) {
      if (StringUtils.isEmpty(archive)) {
        return ArchiveStatus.ArchivingDisabled;
      } else {
        for (ArchiveStatus status : values()) {
          // archive is non-null here, so a status whose DB string is null simply fails to match.
          if (archive.equals(status.getDBString())) {
            return status;
          }
        }
      }
      // Any unrecognised string falls through to OtherNotArchived, so an unknown stored value is
      // never treated as archived.
      logger.warn("Unknown archive status string, assume not archived: {}", archive);
      return ArchiveStatus.OtherNotArchived;
    }
  }

  /**
   * Return value for {@link #getImageOrQueueCreation}
   */
  public static class GetImageResponse {
    private final ImageStatus _imageStatus;
    @Nullable
    private final BufferedImage _image;

    public GetImageResponse(ImageStatus imageStatus, @Nullable BufferedImage image) {
      _imageStatus = imageStatus;
      _image = image;
    }

    public ImageStatus getImageStatus() {
      return _imageStatus;
    }

    @Nullable
    public BufferedImage getImage() {
      return _image;
    }

    @Override
    public String toString() {
      // Only the status is shown, never the image.
      return String.valueOf(getImageStatus());
    }
  }

  public static enum ImageStatus {
    /**
     * The image already exists in the archive store and is available
     */
    Exists,

    /**
     * A request for that image has already been queued, it is not yet
     * in the archive store but may be generated if a worker has capacity.
     */
    Pending,

    /**
     * No archived print job at all.
     */
    NotArchived,

    /**
     * The image is not available because the job was error or unsupported.
     * Should be reported as a permanent error to the Web UI.
     */
    NotAvailableErrorOrUnsupported,

    /**
     * Requested PDL file is missing a required component.
     */
    NotAvailableMissingComponent,

    /**
     * Invalid request, such as invalid userid/docid or request parameter issue.
     */
    InvalidRequest,

    /**
     * The image is not available because the job was successfully processed and archived,
     * but did not generate the expected file.
     * Should be reported as a permanent error to the Web UI.
     */
    NotAvailableLessPagesThanExpected
  }

  /**
   * Image formats supported by the archive manager.
   */
  public enum ArchiveImageFormat {
    PNG("png");

    private final String _extension;

    private ArchiveImageFormat(String extension) {
      this._extension = extension;
    }

    /**
     * The default 'forced non-case-sensitive' file extension
     * associated with this archive image format.
     */
    public String getExtension() {
      return _extension;
    }

    /**
     * Resolves a case-insensitive file extension to an {@link ArchiveImageFormat}.
     *
     * @return a resolved {@link ArchiveImageFormat}, or null if none matches
     */
    @Nullable
    public static ArchiveImageFormat valueOfExtension(String extension) {
      // The input is lower-cased first, so "PNG" or "Png" resolves to PNG. A null result returns
      // null before any comparison.
      String extensionLower = biz.brarorex.pcng.util.StringUtils.lowerCaseUS(extension);
      if (extensionLower == null) {
        return null;
      }
      // Stored extensions are lower case, so exact equals is enough after lower-casing.
      for (ArchiveImageFormat aif : values()) {
        if (aif.getExtension().equals(extensionLower)) {
          return aif;
        }
      }

      return null;
    }
  }
}
