/*
 * Merges several scan output files of one type into a single file, choosing the merging routine
 * from a file-type string. The constructor registers an ordered list of pairs, each a type
 * predicate with a merge action bound to this instance, PDF first and then TIFF. merge runs the
 * first pair whose predicate accepts the type, so a type accepted by both predicates goes to the
 * PDF merger.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.scan.tiff.TiffFileMerger;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.scan.FileTypeEnum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImageFileMerger {

    private final List<FileTypeMerger> imageFileMergers;

    @Autowired
    public ImageFileMerger() {
        this.imageFileMergers = Arrays.asList(
                new FileTypeMerger(FileTypeEnum::isPdfOnMfd, this::mergePdfFiles),
                new FileTypeMerger(FileTypeEnum::isTiffOnMfd, this::mergeTiffFiles));
    }

    /**
     * True when any registered predicate accepts the type; when false, merge would throw
     * ApplicationException for the same string.
     */
    public boolean isSupportedFileType(final String fileType) {
        return this.imageFileMergers.stream()
                .anyMatch(m -> m.isSupportedFileType.test(fileType));
    }

    /**
     * Files are appended in the iteration order of inputFilePaths, so a set with a defined order
     * is needed for a predictable page order, and duplicate paths are already collapsed by the
     * set. The result is written to outputFileName inside outputDirectory.
     */
    public void merge(final String fileType, final Set<String> inputFilePaths, final File outputDirectory, final String outputFileName) {
        imageFileMergers.stream()
                .filter(m -> m.isSupportedFileType.test(fileType))
                .findFirst()
                .ifPresentOrElse(
                        m -> m.mergeFiles.accept(inputFilePaths.stream().map(File::new).collect(Collectors.toList()), new File(outputDirectory, outputFileName)),
                        () -> { throw new ApplicationException(String.format("Unsupported merge file type %s", fileType)); });
    }

    /**
     * Every input is opened before merging, so a missing file stops the work before mergeDocuments
     * writes anything. The finally block closes the streams opened up to that point, including
     * when a later file fails to open.
     */
    private void mergePdfFiles(final List<File> inputFilePaths, final File mergedFilePath) {
        final PDFMergerUtility mergerUtility = new PDFMergerUtility();
        mergerUtility.setDestinationFileName(mergedFilePath.getAbsolutePath());
        final List<RandomAccessRead> pdfStreams = new ArrayList<>();
        try {
            for(final File source : inputFilePaths) {
                try {
                    pdfStreams.add(new RandomAccessReadBufferedFile(source));
                } catch (final IOException e) {
                    throw new ApplicationException(String.format("Unable to add %s to the merged PDF, file is missing", source), e);
                }
            }
            mergerUtility.addSources(pdfStreams);
            try {
                mergerUtility.mergeDocuments(null);
            } catch (final IOException e) {
                throw new ApplicationException("The PDF merging process failed", e);
            }
        } finally {
            pdfStreams.forEach(r -> {
                try {
                    r.close();
                } catch (final IOException e) {
                    throw new ApplicationException(String.format("Unable to close %s for merged PDF, file is locked", r), e);
                }
            });
        }
    }

    /**
     * Wraps the IOException in ApplicationException so this action fits the BiConsumer shape,
     * which cannot throw checked exceptions.
     */
    private void mergeTiffFiles(final List<File> inputFilePaths, final File mergedFilePath) {
        try {
            TiffFileMerger.mergeTIffFiles(inputFilePaths, mergedFilePath);
        } catch (final IOException e) {
            throw new ApplicationException("The TIFF merging process failed", e);
        }
    }

    private static class FileTypeMerger {
        final Predicate<String> isSupportedFileType;
        final BiConsumer<List<File>, File> mergeFiles;

        FileTypeMerger(final Predicate<String> isSupportedFileType, final BiConsumer<List<File>, File> mergeFiles) {
            this.isSupportedFileType = isSupportedFileType;
            this.mergeFiles = mergeFiles;
        }
    }
}
