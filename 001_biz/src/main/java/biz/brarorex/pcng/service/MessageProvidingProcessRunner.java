/*
 * Runs an external process with the given arguments and timeout, and scans each output line for
 * prefixed messages. Lines starting "UI:" are collected so callers can poll them through
 * getAwaitingMessages while execute is still blocking. Lines starting "ERROR:" are kept as error
 * text. getFailureReason returns the last error line, but only after the process has finished with
 * a nonzero exit code. The lists are copy-on-write and completion is published through volatile
 * fields, so another thread can read progress safely while the run is underway.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.io.LineHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageProvidingProcessRunner {

  protected static final Logger logger = LoggerFactory.getLogger(MessageProvidingProcessRunner.class);

  /**
   * Holds UI text with the prefix stripped and trimmed. getAwaitingMessages returns this same
   * list, not a copy.
   */
  private final List<String> messages;
  private final List<String> errorMessages;

  private static final String UI_MESSAGE_PREFIX = "UI:";
  private static final String ERROR_MESSAGE_PREFIX = "ERROR:";

  private final String[] args;
  private final boolean[] hideArgsInLogs;
  private final int timeoutSecs;


  /**
   * execute writes exitCode before setting this flag, and getProcessExitValue reads the flag
   * first. A reader that sees true therefore also sees the final exit code.
   */
  private volatile boolean processComplete;
  private volatile int exitCode;

  public MessageProvidingProcessRunner(String[] args, @Nullable final boolean[] hideArgsInLogs, final int timeoutSecs) {
    this.args = args;
    this.hideArgsInLogs = hideArgsInLogs;
    this.timeoutSecs = timeoutSecs;

    messages = new CopyOnWriteArrayList<>();
    errorMessages = new CopyOnWriteArrayList<>();
  }

  public void execute() throws IOException, InterruptedException, TimeoutException {
    // Each line is trimmed and blank lines are dropped. For example, "  UI: Copying files " yields
    // "Copying files". Lines with neither prefix are only logged at debug level.
    final LineHandler stdoutHandler = (line) -> {
      String message = StringDataUtils.sanitiseString(StringUtils.trimToNull(line));
      if (message != null) {
        logger.debug("Message from task: {}", message);
        if (message.startsWith(UI_MESSAGE_PREFIX)) {
          messages.add(message.substring(UI_MESSAGE_PREFIX.length()).trim());
        } else if (message.startsWith(ERROR_MESSAGE_PREFIX)) {
            errorMessages.add(message.substring(ERROR_MESSAGE_PREFIX.length()).trim());
        }
      }
    };

    ProcessUtils.LineStreamHandler lineHandler = new ProcessUtils.LineStreamHandler(null, stdoutHandler,
        stdoutHandler, StandardCharsets.UTF_8);
    final int processExitCode = ProcessUtils.exec(args, hideArgsInLogs, lineHandler, null, timeoutSecs);
    synchronized (this) {
      exitCode = processExitCode;
      processComplete = true;
    }
  }

  public List<String> getAwaitingMessages() {
    return messages;
  }

  /**
   * Returns a reason only when all three hold: the process is finished, the exit code is nonzero,
   * and at least one ERROR line was seen. For example, exit 1 after errors "a" then "b" gives "b",
   * while exit 1 with no errors gives empty.
   */
  public Optional<String> getFailureReason() {
    if (getProcessExitValue().isEmpty()) {
      return Optional.empty();
    }
    if ((getProcessExitValue().getAsInt() == 0)) {
      // A zero exit code means success, so there is no failure reason
      return Optional.empty();
    }
    if(!errorMessages.isEmpty()) {
      return Optional.of(errorMessages.getLast());
    }
    return Optional.empty();
  }

  public OptionalInt getProcessExitValue() {
    if (processComplete) {
      return OptionalInt.of(exitCode);
    }
    return OptionalInt.empty();
  }
}
