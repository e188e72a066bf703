package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.papercut.server.lang.scan.ScanJobField;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeliveryUtils {

  private static final Logger logger = LoggerFactory.getLogger(DeliveryUtils.class);

  private static final String FILE_INDEX_SEPARATOR = "_";

  /**
   * A field counts only when its value is non-blank and its whole id matches, because matches()
   * needs a full match. For example "action.folder1" counts for copy, but "x.action.folder" does
   * not.
   */
  public static final Predicate<ScanJobField> EMAIL_TYPE_ACTION_PREDICATE = field -> applyInternal(field,
      Pattern.compile("action\\.email.*"));

  public static final Predicate<ScanJobField> COPY_TYPE_ACTION_PREDICATE = field -> applyInternal(field,
      Pattern.compile("action\\.folder.*"));

  /**
   * The enum name is placed into the pattern unescaped, so any regex characters in it act as
   * regex.
   */
  public static final Predicate<ScanJobField> EMAIL_TO_TYPE_ACTION_PREDICATE = field -> applyInternal(field,
      Pattern.compile("action\\." + ScanActionTypeEnum.EMAIL_TO.getName() + ".*"));

  public static final Predicate<ScanJobField> EMAIL_MY_TYPE_ACTION_PREDICATE = field -> applyInternal(field,
      Pattern.compile("action\\." + ScanActionTypeEnum.EMAIL_MY.getName() + ".*"));

  public static final Predicate<ScanJobField> EMAIL_CC_TYPE_ACTION_PREDICATE = field -> applyInternal(field,
      Pattern.compile("action\\." + ScanActionTypeEnum.EMAIL_CC.getName() + ".*"));

  public static final Predicate<ScanJobField> EMAIL_BCC_TYPE_ACTION_PREDICATE = field -> applyInternal(field,
      Pattern.compile("action\\." + ScanActionTypeEnum.EMAIL_BCC.getName() + ".*"));

  private static final String TEST_FILE_NAME = "sample.pdf";

  private DeliveryUtils() {}

  private static boolean applyInternal(ScanJobField input, Pattern pattern) {
    return StringUtils.isNotBlank(input.getValue()) && pattern.matcher(input.getId()).matches();
  }

  /**
   * Creates names for destination files based on a standard format. When there are more than one source files the index
   * of the file inside the source set is, it is appended to the name ie <destination file name>_0.pdf, otherwise the
   * format <destination file name>.<extension> is used, ie newname.pdf
   * 
   * @param src the source file path to use as source
   * @param sourcesNum the total number of the source files
   * @param baseDestinationFileName the base name to use for the destination files
   * @return the destination filename
   */
  static String toDestinationFileName(String src, int sourcesNum, String baseDestinationFileName) {
    // An empty base name leaves the input unchanged.
    if (StringUtils.isEmpty(baseDestinationFileName)) {
      return src;
    }

    // Single file: "scan" with "doc_1.pdf" gives "scan.pdf". An input with no "." gives "scan.",
    // because substringAfterLast returns "" when the separator is missing.
    if (sourcesNum <= 1) {
      // When there's only one file to be moved we will always take its extension (.pdf, .docx, etc)
      return baseDestinationFileName + "." + StringUtils.substringAfterLast(src, ".");
    }
    // When there are more than one file we only take their index pdf_1..2..3..
    return baseDestinationFileName + FILE_INDEX_SEPARATOR + StringUtils.substringAfterLast(src, FILE_INDEX_SEPARATOR);
  }

  /**
   * Generates a list of destination path names for each of the given source paths.
   *
   * @param sources A set of full path names of the source files.
   * @param baseDestinationFileName value used for the base name of all the destination files
   * @return a list of names of the destination files.
   */
  public static List<String> toDestinationFileNames(Set<String> sources, String baseDestinationFileName) {
    // Null and empty both give an empty immutable list.
    if (sources == null || sources.isEmpty()) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<String> builder = ImmutableList.builder();
    for (String src : sources) {
      // Every name is built with the full set size, and the list follows the set's iteration
      // order.
      builder.add(toDestinationFileName(src, sources.size(), baseDestinationFileName));
    }

    return builder.build();
  }

  /**
   * Extracts the postfixed index from a generated destination filename. For example, given filename:
   * /my/path/abc_def_3.pdf the integer 3 will be returned.
   *
   * @param fname the scan filename
   * @return the integer index of the destination file.
   * @throws NumberFormatException if the destination file name cannot be parsed.
   */
  private static int extractIndex(String fname) throws NumberFormatException {
    // For "/my/path/abc_def_3.pdf" the suffix is "3.pdf", then "3", then 3. A name with no "_"
    // leaves "", which fails to parse.
    String suffix = StringUtils.substringAfterLast(fname, "_");
    String numStr = FilenameUtils.removeExtension(suffix);
    return Integer.parseInt(numStr);
  }

  /**
   * Sorts file names based on the internal generated pdf index.
   *
   * @param filenames the list of file names
   * @throws NumberFormatException if one of the filenames has invalid format.
   */
  public static void sortFileNamesByIndex(List<String> filenames) throws NumberFormatException {
    // Sorts in place, so the list must be mutable. A single bad name throws and stops the sort.
    // The index is parsed again on every comparison.
    filenames.sort(Comparator.comparingInt(DeliveryUtils::extractIndex));
  }

  /**
   * Returns a list of the values of fields that defines action email type
   * 
   * @param scanJobFields the set of scan job fields
   * @return a list of values
   */
  public static List<String> findEmailValues(Set<ScanJobField> scanJobFields) {
    return findEmailValues(scanJobFields, EMAIL_TYPE_ACTION_PREDICATE);
  }

  /**
   * Returns a list of the values of fields that defines an email type action for the specific predicate
   * 
   * @param scanJobFields the set of scan job fields
   * @param predicate the filter for the fields
   * @return a list of values
   */
  public static List<String> findEmailValues(Set<ScanJobField> scanJobFields,
      final Predicate<? super ScanJobField> predicate) {
    // Sets.filter returns a live view, which toStringValues turns into a list straight away. Two
    // fields with the same value both appear.
    Set<ScanJobField> filteredSet = Sets.filter(scanJobFields, predicate::test);
    return toStringValues(filteredSet);
  }

  /**
   * Returns a list of values of the set, in which the field name starts with {@code action.folder}.
   *
   * @param scanJobFields the set of scan metadata fields
   * @return a list of values
   */
  public static List<String> findCopyValues(Set<ScanJobField> scanJobFields) {
    Set<ScanJobField> filteredSet = Sets.filter(scanJobFields, COPY_TYPE_ACTION_PREDICATE::test);
    return toStringValues(filteredSet);
  }

  /**
   * Maps a set of metadata to their values
   *
   * @param fields the set of scan job fields
   * @return a list of values
   */
  private static List<String> toStringValues(Set<ScanJobField> fields) {
    return fields.stream().map(ScanJobField::getValue).collect(Collectors.toList());
  }

  /**
   * Returns a list with all destination values, which could be copy or email.
   *
   * @param scanJobFields the set of scan job fields
   * @return a list of values for all destination types
   */
  public static List<String> findDestinationValues(Set<ScanJobField> scanJobFields) {
    // Copy values come before email values.
    return ImmutableList.<String>builder().addAll(findCopyValues(scanJobFields))
        .addAll(findEmailValues(scanJobFields)).build();
  }

  /**
   * Does a copy of a sample file to the given destination directory.
   *
   * @param destinationDir The destination directory path
   * @return true if the test copy succeeded
   */
  public static boolean testDelivery(String destinationDir) {
    File srcFile = getTestFilePath();
    File destDir = new File(destinationDir);
    // A missing sample file, or a destination that is not an existing directory, gives false
    // rather than throwing.
    if (srcFile == null || !destDir.exists() || !destDir.isDirectory()) {
      return false;
    }

    // The sample keeps its own name in the destination, so an earlier test file with that name may
    // be met there.
    File destFile = new File(destDir, srcFile.getName());
    try {
      IOUtils.testCopyFile(srcFile, destFile);
    } catch (IOException e) {
      logger.error("Failed to copy file to {}", destinationDir, e);
      return false;
    }

    return true;
  }

  /**
   * Returns the test delivery file.
   *
   * @return the test file, or null if it does not exist
   */
  @Nullable
  public static File getTestFilePath() {
    File testPdf = new File(ServerConfig.getInstance().getContentDir(), TEST_FILE_NAME);
    return testPdf.exists() ? testPdf : null;
  }

}
