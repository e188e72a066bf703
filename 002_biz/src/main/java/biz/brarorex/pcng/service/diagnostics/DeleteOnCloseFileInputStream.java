/*
 * Opens a file for reading and deletes it, along with any extra files passed in, when the stream
 * is closed.
 */
package biz.brarorex.pcng.service.diagnostics;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeleteOnCloseFileInputStream extends FileInputStream {
  private static final Logger logger = LoggerFactory.getLogger(DeleteOnCloseFileInputStream.class);

  private final List<File> filesToDelete;

  DeleteOnCloseFileInputStream(
          final File zipFile,
          final File... filesToDelete
  ) throws FileNotFoundException {
    super(zipFile);
    // The opened file comes first in the deletion list, followed by the extras in the order given.
    this.filesToDelete = ImmutableList.<File>builder().add(zipFile).add(filesToDelete).build();
  }

  @Override
  public void close() throws IOException {
    // The stream must be closed first, otherwise the open file can't be deleted on some platforms
    try {
      super.close();
    } finally {
      for (final File f : filesToDelete) {
        // A failed delete is only logged, so the remaining files are still tried and close does
        // not throw for it.
        if (!f.delete()) logger.error("Unable to delete file: {}", f);
      }
    }
  }
}
