package biz.brarorex.pcng.service.util;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file input stream that deletes the file it reads, and any extra files given, when it is
 * closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream {
  private static final Logger logger = LoggerFactory.getLogger(DeleteOnCloseFileInputStream.class);
  private final List<File> filesToDelete;

  public DeleteOnCloseFileInputStream(File file, File... otherFilesToDelete)
      throws FileNotFoundException {
    super(file);
    //noinspection UnstableApiUsage
    filesToDelete = ImmutableList.<File>builder().add(file).add(otherFilesToDelete).build();
  }

  @Override
  public void close() throws IOException {
    // The stream is closed first; a failed delete is only logged.
    try {
      super.close();
    } finally {
      // Deletion runs even if super.close throws, and each file is tried regardless of earlier
      // failures; closing twice tries again and logs errors because the files are already gone.
      for (File f : filesToDelete) {
        if (!f.delete()) {
          logger.error("Unable to delete file: {}", f);
        }
      }
    }
  }
}
