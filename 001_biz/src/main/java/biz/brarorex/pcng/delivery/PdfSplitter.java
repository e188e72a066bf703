/*
 * Runs an external split executable to cut one input file into chunks of about targetSizeKb,
 * written into outputPath. The command template is tokenised and its placeholders filled in. The
 * executable name is then resolved to the server's platform bin directory before the command runs.
 * A non-zero exit code, or a failure to execute, is logged and rethrown as RuntimeException, and
 * runs are serialised per instance.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfSplitter {

  private static final Logger logger = LoggerFactory.getLogger(PdfSplitter.class);

  public void run(final int targetSizeKb, final File inputFile, final Path outputPath) {
    String template =
        "pc-split-scan --optimise --target-chunk-size-kb %max_size% %input_file% %output_dir%";

    logger.debug("Using the following split command template: '{}'", template);
    // Splitting on whitespace happens before substitution, so a path such as "/tmp/a b.pdf" stays
    // a single argument.
    String[] cmdArray =
        Arrays.stream(template.split("\\s+"))
            .map(
                token ->
                    token
                        .replace("%max_size%", String.valueOf(targetSizeKb))
                        .replace("%input_file%", inputFile.toPath().toString())
                        .replace("%output_dir%", outputPath.toString()))
            .toArray(String[]::new);

    String absBinPath = getAbsoluteBinaryPath(cmdArray[0]);
    cmdArray[0] = absBinPath;
    logger.debug("Using the split executable with an adjusted path '{}'", cmdArray[0]);

    // Only one split runs at a time on a given PdfSplitter instance.
    synchronized (this) {
      try {
        StringBuffer stdout = new StringBuffer();
        StringBuffer stderr = new StringBuffer();
        int exitCode = ProcessUtils.execAndGetOutput(cmdArray, stdout, stderr);

        // Any non-zero exit code is treated as failure, and the command with its stdout and stderr
        // is logged before throwing.
        if (exitCode != 0) {
          logger.error(
              "Split command returned bad exit code: {}\nCommand: '{}'\nStdOut: {}\nStdErr: {}",
              exitCode,
              String.join(" ", cmdArray),
              stdout,
              stderr);
          throw new RuntimeException("Split command failed");
        }
      } catch (IOException | InterruptedException e) {
        logger.error("Could not execute split command: {}", String.join(" ", cmdArray));
        throw new RuntimeException(e);
      }
    }
  }

  private String getAbsoluteBinaryPath(final String commandName) {
    String binPath = ServerConfig.getInstance().getServerBinDirForPlatform();

    // For example, "pc-split-scan" becomes "pc-split-scan.exe" on Windows and stays unchanged
    // elsewhere.
    String binaryName = SystemUtils.IS_OS_WINDOWS ? commandName + ".exe" : commandName;
    File file = new File(binPath, binaryName);
    return file.getAbsolutePath();
  }
}
