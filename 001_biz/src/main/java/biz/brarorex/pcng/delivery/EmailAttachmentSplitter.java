/*
 * Splits email attachments whose estimated encoded size exceeds the configured message limit, so
 * they can be sent across several messages. Each attachment is checked on its own; PDFs are cut by
 * `PdfSplitter` into a new temp directory and renamed into a numbered sequence, and any other type
 * passes through unchanged. The instance remembers every temp directory it creates, and
 * `cleanUp()` must be called after the parts have been sent to delete them.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmailAttachmentSplitter
{
    private static final Logger logger = LoggerFactory.getLogger(EmailAttachmentSplitter.class);

    private final PdfSplitter _pdfSplitter;
    /**
     * Filled by `createNewTempDirectory` and emptied only when `cleanUp` finishes without error.
     */
    private final List<Path> _tempDirectories = new ArrayList<>();

    public EmailAttachmentSplitter(PdfSplitter pdfSplitter)
    {
        _pdfSplitter = pdfSplitter;
    }

    /**
     * Splits the attachments into multiple, in case their total size (after encoding)
     * would exceed the maximum size allowed for the outgoing emails.
     * <p>
     * This only works with PDFs for now.
     * The rest attachments are kept as is, only checked for the size violation, if any.
     *
     * @param configManager configuration manger
     * @param attachments a list of email attachments to split
     * @return a list of attachments after the split
     */
    public List<MailManager.EmailAttachment> split(final ConfigManager configManager,
            final List<MailManager.EmailAttachment> attachments)
    {
        // A missing, zero or negative limit turns splitting off and returns the input list
        // unchanged.
        final int maxMessageSizeKb = configManager.getInteger("system.scan.email.max-message-size-kb", 0);
        if (maxMessageSizeKb <= 0)
        {
            return attachments;
        }

        // For example, 10240 KB gives a limit of 10485760 bytes; the PDF target size is derived
        // separately through `EmailUtils`, and `toIntExact` throws if it does not fit in an int.
        final long maxMessageSizeBytes = maxMessageSizeKb * 1024L;
        final int estimatedTargetSizeKb = Math.toIntExact(EmailUtils.estimateBinarySize(maxMessageSizeKb));

        final ImmutableList.Builder<MailManager.EmailAttachment> builder = ImmutableList.builder();

        for (final MailManager.EmailAttachment attach : attachments)
        {
            final long attachLength = attach.getFile().length();
            final long encodedLength = EmailUtils.estimateEncodedSize(attachLength);

            // The comparison covers one attachment's encoded estimate against the whole message
            // limit, not the sum of all attachments.
            if (encodedLength > maxMessageSizeBytes)
            {
                logger.debug("File of {} bytes is estimated to take {} after encoding "
                                + "and would exceed the limit of {} bytes. Trying to split it with the target size: {} KB",
                        attachLength, encodedLength, maxMessageSizeBytes, estimatedTargetSizeKb);

                final List<MailManager.EmailAttachment> parts =
                        splitOneAttachment(estimatedTargetSizeKb, attach);
                builder.addAll(parts);
            }
            else
            {
                builder.add(attach);
            }
        }

        return builder.build();
    }

    /**
     * Cleans up all the temp files and intermediate directories created during the splitting.
     */
    public void cleanUp()
    {
        // The first directory that cannot be deleted throws, so later directories stay on disk and
        // the list is not cleared.
        for (final Path path : _tempDirectories)
        {
            final String dir = path.toString();
            try
            {
                FileUtils.deleteDirectory(new File(dir));
            }
            catch (final IOException e)
            {
                logger.error("Could not delete temp dir: {}", dir);

                throw new RuntimeException(e);
            }
        }

        _tempDirectories.clear();
    }

    private List<MailManager.EmailAttachment> splitOneAttachment(final int targetSizeKb,
            final MailManager.EmailAttachment attach)
    {
        final String mimeType = attach.getMimeType();
        // Only an exact "application/pdf" match is split; an oversized file of any other type is
        // returned as it is.
        if (mimeType.equals("application/pdf"))
        {
            final Path outputPath = createNewTempDirectory();
            _pdfSplitter.run(targetSizeKb, attach.getFile(), outputPath);

            return buildAttachments(attach.getAttachmentName(), outputPath.toFile());
        }

        logger.debug("Do not know how to split the file of MIME type '{}'. "
                + "Keeping it as is.", mimeType);

        // Keeping it as is
        return List.of(attach);
    }

    private Path createNewTempDirectory()
    {
        // The path is recorded before permissions are changed, so cleanup still covers it if a
        // permission call fails. Read and execute rights are granted to all users, and a refusal
        // is only logged.
        Path path = null;
        try
        {
            // Tracked so that cleanUp() can delete it later
            path = Files.createTempDirectory("email-attachment-splitter").toAbsolutePath();
            _tempDirectories.add(path);

            // Do allow other processes to use these files
            File file = path.toFile();
            if (!file.setReadable(true, false))
            {
                logger.warn("Cannot set read permissions for temp dir: {}", path);
            }
            if (!file.setExecutable(true, false))
            {
                logger.warn("Cannot set exec permissions for temp dir: {}", path);
            }

            return path;
        }
        catch (final IOException e)
        {
            logger.error("Could not create a temp dir in system's default");

            throw new RuntimeException(e);
        }
    }

    private List<MailManager.EmailAttachment> buildAttachments(final String originalAttachmentName,
            final File dir)
    {
        final File[] allFiles = dir.listFiles();
        // Sorting by path fixes the order of the parts, and with it their sequence numbers.
        Arrays.sort(allFiles);

        final String namePrefix = FilenameUtils.removeExtension(originalAttachmentName);
        final ImmutableList.Builder<MailManager.EmailAttachment> builder = ImmutableList.builder();

        // Numbering starts at 1 and counts regular files only, so subdirectories leave no gaps.
        int idx = 0;
        for (final File file : allFiles)
        {
            if (file.isFile())
            {
                idx++;
                builder.add(createAttachmentFromFile(file, namePrefix, idx));
            }
        }

        return builder.build();
    }

    private MailManager.EmailAttachment createAttachmentFromFile(final File file,
            final String namePrefix, final int seqNumber)
    {
        final String pathname = file.getPath();
        final String extension = FilenameUtils.getExtension(pathname);
        // The prefix comes from the original name and the extension from the split file, e.g.
        // "scan.pdf" plus part 2 "x.pdf" gives "scan_002.pdf".
        final String attachmentFilename = String.format("%s_%03d.%s", namePrefix, seqNumber, extension);
        final String mimeType = MimeTypeUtils.getMimeTypeStringFromFileName(pathname);

        return new MailManager.EmailAttachment(attachmentFilename, file, mimeType);
    }
}
