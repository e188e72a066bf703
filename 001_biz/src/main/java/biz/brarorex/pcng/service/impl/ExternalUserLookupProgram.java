package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ProcessUtils;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ExternalUserLookupProgram
 * User lookup functionality allowing for mapping external identifiers, such as a non-PaperCut card ID, to known users.
 * This implementation is based on writing an external program to handle the resolution of an external identifier to a
 * PaperCut user.
 */
@Component
public class ExternalUserLookupProgram {
  private static final Logger logger = LoggerFactory.getLogger(ExternalUserLookupProgram.class);

  private static final int    DEFAULT_CUSTOM_PROGRAM_MAX_PARALLEL = 500;
  private static final String PROP_EMAIL                          = "email";
  private static final String PROP_ID                             = "id";
  private static final String PROP_USERNAME                       = "username";
  /**
   * Parses stdout as one key=value per line, with LF or CRLF endings and blank lines skipped. For
   * example, "username=jo\nid=42" gives {username=jo, id=42}. A line with no '=' or with more than
   * one, or a repeated key, makes split throw IllegalArgumentException. That exception surfaces
   * when the returned future is read.
   */
  private static final Splitter.MapSplitter SPLITTER = Splitter.on(Pattern.compile("\r?\n"))
    .omitEmptyStrings()
    .withKeyValueSeparator('=');
  private ConfigManager configManager;
  private UserDAO       userDAO;

  /**
   * One queue is shared by every executor created below, so queued lookups survive an executor
   * swap. An old executor's threads keep taking from it until it is empty, so parallelism can
   * briefly exceed a new limit. shutdownNow on an old executor would also remove tasks queued for
   * the current one.
   */
  private final BlockingQueue<Runnable>     programWorkQueue   = new LinkedBlockingQueue<>();
  /**
   * Starts at -1 so the first accepted value, always positive, differs and creates an executor.
   */
  private final AtomicInteger               programMaxParallel = new AtomicInteger(-1);
  private final AtomicReference<ExecutorService> programExecutor = new AtomicReference<>();

  @PostConstruct
  public void init() {
    initProgramLookup();
  }

  private void initProgramLookup() {
    // whenever the value of 'custom-program.max-parallel' is updated a new executor will take its place
    // any existing executor, and its in-progress tasks, are allowed to finish
    configManager.addConfigUpdateObserver("user-lookup.custom-program.max-parallel",
      (cm, key) -> {
        int maxParallel = cm.getIntegerWithDefault(key, DEFAULT_CUSTOM_PROGRAM_MAX_PARALLEL);
        // Zero or less would make ThreadPoolExecutor throw IllegalArgumentException, so it falls
        // back to 500.
        if (maxParallel <= 0) {
          // maintain our default value if max-parallel was somehow misconfigured
          maxParallel = DEFAULT_CUSTOM_PROGRAM_MAX_PARALLEL;
        }
        if (maxParallel != DEFAULT_CUSTOM_PROGRAM_MAX_PARALLEL) {
          logger.info("Using custom maximum parallelization for external user lookup program: {}", maxParallel);
        }
        // only replace the executor when the configured value differs from the previous one
        int oldMaxParallel = programMaxParallel.getAndSet(maxParallel);
        // Re-saving the same value keeps the running pool.
        if (maxParallel != oldMaxParallel) {
          // with an unbounded work queue only core threads are ever started, so the core size sets the parallelism
          ThreadPoolExecutor newExecutor =
              new ThreadPoolExecutor(maxParallel, maxParallel, 1, TimeUnit.MINUTES, programWorkQueue,
                  new ThreadFactoryBuilder().setNameFormat("ext-user-lookup-prog-%d").build());
          // Idle threads end after one minute, so a limit as large as 500 holds no threads while
          // lookups are quiet.
          newExecutor.allowCoreThreadTimeOut(true);
          // Swapped before the old one is shut down, so lookups that read programExecutor from now
          // on use the new pool.
          ExecutorService oldExecutor = programExecutor.getAndSet(newExecutor);
          // the old executor can coast along and stop accepting new tasks
          if (oldExecutor != null)
            oldExecutor.shutdown();
        }
      }, true);
  }

  /**
   * Check to see if external user lookup functionality is enabled.
   *
   * @return true if enabled, otherwise false.
   */
  public boolean isEnabled() {
    return !configManager.getString("user-lookup.custom-program").isEmpty();
  }

  /**
   * Null or blank input clears the setting and so disables the lookup. Otherwise the program must
   * resolve through the allow list and be executable, or an exception is thrown with nothing
   * saved.
   */
  public void configure(String program) throws FileNotFoundException, IllegalStateException {
    String trimmedProgram = Strings.nullToEmpty(program).trim();
    if (!trimmedProgram.isEmpty()) {
      Path path = SecurityConfig.resolvePathForCustomExecutable(trimmedProgram)
          .orElseThrow(() -> new FileNotFoundException(trimmedProgram + " is not resolvable from the path allow list"));
      if (!Files.isExecutable(path)) {
        throw new IllegalStateException(trimmedProgram + " is not executable");
      }
      // Only the bare file name is stored. exec resolves it again on every run.
      configManager.setString("user-lookup.custom-program", path.getFileName().toString());
    } else {
      configManager.setString("user-lookup.custom-program", trimmedProgram);
    }
  }

  /**
   * Lookup a user using an external card identifier
   *
   * @param externalCardNumber external card number
   *
   * @return Optional containing user if found, otherwise empty
   */
  public Future<Optional<User>> lookupUserByExternalCardNumber(String externalCardNumber) {
    if (!isEnabled()) {
      return CompletableFuture.completedFuture(Optional.empty());
    }

    String userLookupProgram = configManager.getString("user-lookup.custom-program");
    // This relies on the config observer having already created an executor. lazyTransform runs
    // resolve on every get() of the returned future, so each get() repeats the user lookups.
    return Futures.lazyTransform(programExecutor.get()
                                  .submit(() -> exec(userLookupProgram, externalCardNumber)),
        this::resolve);
  }

  /**
   * Run the external program, parsing its {@code stdout} into key/value properties.
   * @param program the external program to execute
   * @param externalCardNumber the card number for lookup
   * @return the properties parsed from the {@code stdout} of the external lookup program (if successful)
   */
  Map<String,String> exec(String program, String externalCardNumber) {
    // Resolving again at run time means a program no longer in the allow list is not run.
    Optional<Path> programPath = SecurityConfig.resolvePathForCustomExecutable(program);
    if (programPath.isEmpty()) {
      logger.error("External user lookup program {} execution prevented as program is not resolvable in directory defined by {} in security.properties",
          program, "security.custom-executable.allowed-directory-list");
      return Collections.emptyMap();
    } else {
      program = programPath.get().toString();
    }

    final StringBuffer stdout  = new StringBuffer();
    final StringBuffer stderr  = new StringBuffer();
    final int          retval;
    try {
      retval = ProcessUtils.execAndGetOutput(new String[]{program, externalCardNumber}, stdout, stderr);
    } catch (IOException e) {
      logger.error("External user lookup program {} execution failed: {}", program, e.getMessage(), e);
      return Collections.emptyMap();
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the pool worker.
      Thread.currentThread().interrupt();
      logger.error("External user lookup program {} failed while waiting for completion: {} {}", program,
        e.getMessage(), stderr, e);
      return Collections.emptyMap();
    }
    // Only output from exit code 0 is parsed. Any other exit counts as no match.
    if (retval == 0) {
      // success
      return SPLITTER.split(stdout);
    }
    // failure due to non-zero exit code
    logger.debug("External user lookup program \"{}\" failed with exit code {} and stderr: {}", program, retval,
                 stderr);
    return Collections.emptyMap();
  }

  /**
   * Given a number of "id=value" properties, resolve a user matching the username, id, or email.
   * @param props properties to try to resolve to a user
   * @return an {@link Optional} containing a {@link User} if one is found, otherwise return {@link Optional#empty()}
   */
  private Optional<User> resolve(Map<String, String> props) {
    // Empty when the program could not run, failed, or printed nothing.
    if (props.isEmpty()) {
      logger.debug("External user lookup program returned no properties.");
      return Optional.empty();
    }

    // Tried in order: username, then alias, then id, then email. The first user found wins, and a
    // key that finds nothing falls through to the next. Keys must match exactly in lower case.
    if (props.containsKey(PROP_USERNAME)) {
      String username = props.get(PROP_USERNAME);
      // check if the value is a username or a secondary username
      User user = userDAO.getUser(username); //username
      if (user != null) {
        logger.debug("Resolved username \"{}\" using username returned from external user lookup program", username);
        return Optional.of(user);
      }
      user = userDAO.getUserBySecondaryUserName(username); // Map username by alias
      if (user != null) {
        logger.debug("Resolved username \"{}\" using secondary username \"{}\" returned from external user lookup program",
            user.getUserName(), username);
        return Optional.of(user);
      }
    }

    if (props.containsKey(PROP_ID)) {
      String id = props.get(PROP_ID);
      User user = userDAO.getUserByCardNumber(id); // Map username by user id number
      if (user != null) {
        logger.debug("Resolved username \"{}\" using user id \"{}\" returned from external user lookup program",
            user.getUserName(), id);
        return Optional.of(user);
      }
    }

    if (props.containsKey(PROP_EMAIL)) {
      String email = props.get(PROP_EMAIL);
      User user = userDAO.getUserByEmail(email); // Map username by email
      if (user != null) {
        logger.debug("Resolved username \"{}\" using email \"{}\" returned from external user lookup program",
            user.getUserName(), email);
        return Optional.of(user);
      }
    }
    logger.debug("External user lookup program returned properties {}, but no user was resolved.", props.keySet());
    return Optional.empty();
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setUserDAO(UserDAO userDAO) {
    this.userDAO = userDAO;
  }
}
