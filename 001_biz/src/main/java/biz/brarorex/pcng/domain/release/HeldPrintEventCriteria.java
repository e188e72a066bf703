/*
 * Holds a fixed set of filters and display options for listing held print jobs. These cover the
 * requesting user, client machine and document name patterns, a printer list, sort order, and
 * flags for denied jobs, account-selection jobs, manager view and username-in-document-name.
 * Instances come only from the nested Builder, either directly through newBuilder or through the
 * two fromArgs factories, which pass each argument to the matching builder setter. Instances are
 * compared by value, including the contents of the printer array, so two criteria built from the
 * same values are equal and hash alike.
 */
package biz.brarorex.pcng.domain.release;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class HeldPrintEventCriteria {
  /**
   * Set only through the builder; stays false unless forReleaseStationManager(true) was called
   * before build.
   */
  private final boolean isReleaseStationManager;

  @Nullable
  private final String forUser;

  @Nullable
  private final String forClientMachineLike;

  @Nullable
  private final String forDocumentNameLike;

  /**
   * The same array reference handed to the builder; null and an empty array both print as all
   * printers in toString.
   */
  @Nullable
  private final String[] forPrinters;

  private final boolean includeDeniedJobs;

  /**
   * Null when no sort field was given; the shorter fromArgs always leaves it null.
   */
  @Nullable
  private final String sortField;

  private final boolean sortDescending;

  private final boolean includeUsernameInDocumentName;

  private final boolean includeAccountSelectionJobs;

  /**
   * Shorter factory for callers without manager, pattern or sort options: it fixes those to false
   * or null and passes the rest through, so sortDescending ends up false.
   */
  public static HeldPrintEventCriteria fromArgs(
      @Nullable String forUser,
      @Nullable String[] forPrinters,
      boolean includeDeniedJobs,
      boolean includeUserNameInDocumentName,
      boolean includeAccountSelectionJobs) {
    return fromArgs(
        false, // isReleaseStationManager
        forUser,
        null, // forClientMachineLike
        null, // forDocumentNameLike
        forPrinters,
        null, // sortField
        false, // sortDescending
        includeDeniedJobs,
        includeUserNameInDocumentName,
        includeAccountSelectionJobs);
  }

  /**
   * Maps each argument onto its own builder setter; the order of the setter calls has no effect
   * because each one writes a separate field.
   */
  public static HeldPrintEventCriteria fromArgs(
      boolean isReleaseStationManager,
      @Nullable String forUser,
      @Nullable String forClientMachineLike,
      @Nullable String forDocumentNameLike,
      @Nullable String[] forPrinters,
      @Nullable String sortField,
      boolean sortDescending,
      boolean includeDeniedJobs,
      boolean includeUserNameInDocumentName,
      boolean includeAccountSelectionJobs) {
    return newBuilder()
        .forReleaseStationManager(isReleaseStationManager)
        .forUser(forUser)
        .forClientMachineLike(forClientMachineLike)
        .forDocumentNameLike(forDocumentNameLike)
        .forPrinters(forPrinters)
        .includeDeniedJobs(includeDeniedJobs)
        .withSortField(sortField)
        .sortDescending(sortDescending)
        .includeUsernameInDocumentName(includeUserNameInDocumentName)
        .includeAccountSelectionJobs(includeAccountSelectionJobs)
        .build();
  }

  /**
   * Copies each builder field once, so later changes to the builder don't reach this instance,
   * apart from the shared forPrinters array reference.
   */
  private HeldPrintEventCriteria(final Builder builder) {
    isReleaseStationManager = builder.isReleaseStationManager;
    forUser = builder.forUser;
    forClientMachineLike = builder.forClientMachineLike;
    forDocumentNameLike = builder.forDocumentNameLike;
    forPrinters = builder.forPrinters;
    includeDeniedJobs = builder.includeDeniedJobs;
    sortField = builder.sortField;
    sortDescending = builder.sortDescending;
    includeUsernameInDocumentName = builder.includeUsernameInDocumentName;
    includeAccountSelectionJobs = builder.includeAccountSelectionJobs;
  }

  public boolean isReleaseStationManager() {
    return isReleaseStationManager;
  }

  @Nullable
  public String getForUser() {
    return forUser;
  }

  @Nullable
  public String getForClientMachineLike() {
    return forClientMachineLike;
  }

  @Nullable
  public String getForDocumentNameLike() {
    return forDocumentNameLike;
  }

  @Nullable
  public String[] getForPrinters() {
    // Returns the stored array itself rather than a copy.
    return forPrinters;
  }

  public boolean isIncludeDeniedJobs() {
    return includeDeniedJobs;
  }

  @Nullable
  public String getSortField() {
    return sortField;
  }

  public boolean isSortDescending() {
    return sortDescending;
  }

  public boolean isIncludeUsernameInDocumentName() {
    return includeUsernameInDocumentName;
  }

  public boolean isIncludeAccountSelectionJobs() {
    return includeAccountSelectionJobs;
  }

  // Builder
  public static Builder newBuilder() {
    // Each call yields a fresh builder with every flag false and every filter null, which are also
    // the values build uses for anything left unset.
    return new Builder();
  }

  /**
   * Mutable collector for the criteria fields. Every setter returns the same builder for chaining,
   * and build can be called more than once, each time taking a snapshot of the current values.
   */
  public static final class Builder {
    private boolean isReleaseStationManager;
    private String forUser;
    private String forClientMachineLike;
    private String forDocumentNameLike;
    private String[] forPrinters;
    private boolean includeDeniedJobs;
    private String sortField;
    private boolean sortDescending;
    private boolean includeUsernameInDocumentName;
    private boolean includeAccountSelectionJobs;

    private Builder() {}

    public Builder forReleaseStationManager(boolean val) {
      isReleaseStationManager = val;
      return this;
    }

    public Builder forUser(final String val) {
      forUser = val;
      return this;
    }

    public Builder forClientMachineLike(final String val) {
      forClientMachineLike = val;
      return this;
    }

    public Builder forDocumentNameLike(final String val) {
      forDocumentNameLike = val;
      return this;
    }

    /**
     * Varargs, so forPrinters() with no arguments stores an empty array and forPrinters((String[])
     * null) stores null; toString prints both as all printers.
     */
    public Builder forPrinters(final String... val) {
      forPrinters = val;
      return this;
    }

    public Builder includeDeniedJobs(boolean val) {
      includeDeniedJobs = val;
      return this;
    }

    public Builder withSortField(final String val) {
      sortField = val;
      return this;
    }

    public Builder sortDescending(final boolean val) {
      sortDescending = val;
      return this;
    }

    public Builder includeUsernameInDocumentName(boolean val) {
      includeUsernameInDocumentName = val;
      return this;
    }

    public Builder includeAccountSelectionJobs(boolean val) {
      includeAccountSelectionJobs = val;
      return this;
    }

    public HeldPrintEventCriteria build() {
      return new HeldPrintEventCriteria(this);
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof, and EqualsBuilder compares the printer arrays element by element, so two
    // criteria with separate arrays holding the same names are equal.
    if (o instanceof HeldPrintEventCriteria) {
      final HeldPrintEventCriteria that = (HeldPrintEventCriteria) o;
      return new EqualsBuilder()
          .append(isReleaseStationManager, that.isReleaseStationManager)
          .append(includeDeniedJobs, that.includeDeniedJobs)
          .append(sortDescending, that.sortDescending)
          .append(includeUsernameInDocumentName, that.includeUsernameInDocumentName)
          .append(includeAccountSelectionJobs, that.includeAccountSelectionJobs)
          .append(forUser, that.forUser)
          .append(forClientMachineLike, that.forClientMachineLike)
          .append(forDocumentNameLike, that.forDocumentNameLike)
          .append(forPrinters, that.forPrinters)
          .append(sortField, that.sortField)
          .isEquals();
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Built from the same ten fields as equals, with the array hashed by content, so equal
    // criteria give equal hash codes.
    return new HashCodeBuilder(17, 37)
        .append(isReleaseStationManager)
        .append(forUser)
        .append(forClientMachineLike)
        .append(forDocumentNameLike)
        .append(forPrinters)
        .append(includeDeniedJobs)
        .append(sortField)
        .append(sortDescending)
        .append(includeUsernameInDocumentName)
        .append(includeAccountSelectionJobs)
        .toHashCode();
  }

  @Override
  public String toString() {
    // Sums up only the filters: sortField, sortDescending and includeUsernameInDocumentName are
    // left out, blank strings are skipped, and the text ends with a comma and space. For example,
    // user 'user1', no printers and denied jobs included gives 'user: user1, all printers, include
    // denied jobs, '.
    return (isReleaseStationManager ? "manager, " : "")
        + (StringUtils.isNotBlank(forUser) ? "user: " + forUser + ", " : "")
        + (StringUtils.isNotBlank(forClientMachineLike)
            ? "clientMachine: " + forClientMachineLike + ", "
            : "")
        + (StringUtils.isNotBlank(forDocumentNameLike)
            ? "docName: " + forDocumentNameLike + ", "
            : "")
        + (forPrinters != null && forPrinters.length > 0
            ? "Printers: " + Arrays.toString(forPrinters) + ", "
            : "all printers, ")
        + (includeDeniedJobs ? "include denied jobs, " : "")
        + (includeAccountSelectionJobs ? "include account selection jobs, " : "");
  }
}
