/*
 * Dispatches the tasks of a scan job to ScanActionHandler instances running on a scheduled thread
 * pool, and recovers from their failures. execute looks up the scan action, builds one immutable
 * parameter map per unfinished task, and asks the private Supervisor to construct each handler
 * reflectively and run it once. When a handler throws, the Supervisor either reschedules it with
 * growing delays, counting attempts in the shared handlerRetries map, or sends it a FAIL message;
 * completed clears the count for a finished task. init must run after the config manager is
 * injected and before any execute call, and destroy stops the pool.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.delivery.ActionHandlerException;
import biz.brarorex.pcng.delivery.EmptyScanActionHandler;
import biz.brarorex.pcng.delivery.HandlerMessages;
import biz.brarorex.pcng.delivery.ScanActionHandler;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.ScanDeliveryManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.TableOptionUsers;
import biz.brarorex.pcng.service.scan.configuration.ScanActionFieldFormatter;
import biz.brarorex.pcng.service.scan.configuration.ScanConfigurationContext;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

public class ScanDeliveryManagerImpl implements ScanDeliveryManager, ApplicationContextAware, DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(ScanDeliveryManagerImpl.class);

  /**
   * Thread count used unless system.scan.delivery.custom-dispatcher.enabled is true, in which case
   * the configured custom pool size applies instead.
   */
  private static final int DEFAULT_STANDARD_DISPATCHER_POOL_SIZE = 64;
  /**
   * Fallback for system.scan.delivery.custom-dispatcher.pool-size when the custom dispatcher is
   * enabled but that key is unset.
   */
  private static final int DEFAULT_CUSTOM_DISPATCHER_POOL_SIZE = 24;
  /**
   * Appended to a handler name when an EmptyScanActionHandler replaces a handler that could not be
   * constructed, so its name differs from the one whose retries are counted.
   */
  private static final String AFFIX_HANDLER_EMPTY = "@EMPTY";

  private Supervisor supervisor;
  private ScanActionManager scanActionManager;
  private UserManager userManager;
  private ConfigManager configManager;
  private CreditUtilities creditUtilities;
  private ApplicationLogManager applicationLogManager;
  private ApplicationContext applicationContext;
  private ScanActionFieldFormatter scanActionFieldFormatter;
  private ScanArchiveManager scanArchiveManager;

  /**
   * Retry attempts per handler name; concurrent because pool threads update it on failure while
   * completed removes entries from other threads. An absent entry means no retry has happened yet
   * for that name.
   */
  private final Map<String, Integer> handlerRetries = new ConcurrentHashMap<>();

  /**
   * Creates the Supervisor, so it needs the config manager already injected; execute dereferences
   * the supervisor and cannot work until this has run.
   */
  public void init() {
    int poolSize = DEFAULT_STANDARD_DISPATCHER_POOL_SIZE;

    if (configManager.getBoolean("system.scan.delivery.custom-dispatcher.enabled",
        false)) {
      poolSize = configManager.getInteger("system.scan.delivery.custom-dispatcher.pool-size",
          DEFAULT_CUSTOM_DISPATCHER_POOL_SIZE);
    }

    logger.info("Initializing scan delivery supervisor with thread pool: {}", poolSize);
    supervisor = new Supervisor(this, poolSize);
  }

  /**
   * Dispatch is asynchronous: this method returns after queuing each handler, and the handlers run
   * later on pool threads, outside this method's transaction. A missing scan action stops the
   * whole job with a NullPointerException from the precondition before any task is sent.
   */
  @Override
  @Transactional
  public void execute(final JobDefinition jobDefinition) {

    logger.debug("Executing delivery for jobId: {}, action: {}, tasks: {}",
        jobDefinition.getJobId(),
        jobDefinition.getScanActionLabel(),
        jobDefinition.getTasksToExecute());

    ScanAction scanAction = scanActionManager.getScanActionById(jobDefinition.getScanActionId());
    Preconditions.checkNotNull(
        scanAction, "Scan action with id %s not found for job: %s",
        jobDefinition.getScanActionId(), jobDefinition
    );

    for (ScanJobManager.TaskDefinition scanTaskDefinition : jobDefinition.getTasksToExecute()) {

      // just in case was not removed from queue when completed but still
      // previously set for execution
      if (scanTaskDefinition.isCompleted()) {
        logger.debug("Task was set to execute but already completed: {}", scanTaskDefinition);
        continue;
      }

      // The name must be rebuilt identically in completed, since it is the key into
      // handlerRetries.
      String handlerName = generateHandlerName(scanTaskDefinition.getTaskId(), jobDefinition);
      Map<String, Object> handlerMap = createHandlerMap(scanTaskDefinition, jobDefinition, scanAction);
      logger.debug("Sending a message to supervisor for creating new action handler name {} " +
          "for scan {}", handlerName, scanTaskDefinition);
      // If the handler cannot be built and the EmptyScanActionHandler cannot be built either,
      // create throws, so tasks later in this loop are not dispatched.
      supervisor.create(handlerName, handlerMap);
    }
  }

  /**
   * Generate the handler name in the form jobId@[jobId]:scanAction@[scanActionId]:task@[taskId].
   * There is no check for uniqueness in this method.
   *
   * @param taskId        the task id. Each task will have unique id.
   * @param jobDefinition the job definition. This used to get the job id and scan action id
   * @return the handler name
   */
  private static String generateHandlerName(final long taskId, final JobDefinition jobDefinition) {
    // For job 7, scan action 3 and task 12 this gives jobId@7:scanAction@3:task@12.
    return "jobId@" + jobDefinition.getJobId() + ":scanAction@" +
        jobDefinition.getScanActionId() + ":task@" + taskId;
  }

  /**
   * After delivery we clean up the record of the handler retries for the completed task, so
   * no further retry is attempted.
   *
   * @param jobDefinition the job definition
   * @param taskId        the task id for the completed task
   */
  @Override
  public void completed(final JobDefinition jobDefinition, final long taskId) {
    // This matches the name built for the task in execute, so the removal hits the counter written
    // by the retry strategy; a later failure under this name would count again from 1.
    String handlerName = generateHandlerName(taskId, jobDefinition);

    Integer retries = handlerRetries.remove(handlerName);
    if (retries != null) {
      logger.debug("Removing handler {} to not attempt retry", handlerName);
    }
  }

  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Override
  public void destroy() {
    // The null check covers destroy running when init never did.
    if (supervisor != null) {
      // shutdownNow interrupts running handlers and discards queued runs and pending scheduled
      // retries, so those retries are lost on shutdown.
      supervisor.executorService.shutdownNow();
    }
  }

  /**
   * Owns the thread pool and the failure handling for handlers; every handler run goes through
   * execute or schedule, which catch anything the handler throws and route it to the fail
   * strategy.
   */
  private static class Supervisor {

    private final ScanDeliveryManagerImpl deliveryManager;
    private final ScheduledExecutorService executorService;
    /**
     * Last backoff setting seen, kept only to log when the strategy changes; the initial -1 makes
     * the first failure always log.
     */
    private int expBackoff = -1;

    public Supervisor(
        final ScanDeliveryManagerImpl deliveryManager,
        final int poolSize) {

      this.deliveryManager = deliveryManager;
      executorService = Executors.newScheduledThreadPool(poolSize);
    }

    /**
     * Create the handler and run it once.
     *
     * @param handlerName the handler name
     * @param handlerMap  the handler map used to construct the handler
     */
    public void create(String handlerName, Map<String, Object> handlerMap) {
      logger.debug("[Supervisor] Received message to create ScanActionHandler for type: {}"
              + ", handlerMap: {}",
          handlerMap.get("handlerClass"),
          handlerMap);

      ScanActionHandler handler = null;
      try {
        // The handler class must declare a constructor taking (ApplicationContext, String, Map); a
        // missing constructor, a null handlerClass or an exception inside the constructor all land
        // in the catch below.
        Class<? extends ScanActionHandler> tempClass =
            (Class<? extends ScanActionHandler>) handlerMap.get("handlerClass");
        Constructor<? extends ScanActionHandler> declaredConstructor =
            tempClass.getDeclaredConstructor(ApplicationContext.class, String.class, Map.class);

        handler = declaredConstructor.newInstance(deliveryManager.applicationContext, handlerName, handlerMap);

      } catch (Exception e) {
        logger.error("[Supervisor] Unable to create ScanActionHandler {} of type: {}, handlerMap: {}. {}: {}",
            handlerName,
            handlerMap.get("handlerClass"),
            handlerMap,
            e.getClass().getSimpleName(),
            e.getMessage());

        // The job still gets its failure handling: an EmptyScanActionHandler built from the same
        // map is sent FAIL.
        runFailureScenario(handlerName, handlerMap);
        return;
      }

      execute(handler, HandlerMessages.RUN_ONCE);
    }

    /**
     * Runs the message once on the pool. A throw while handling FAIL is only logged, which keeps a
     * failing FAIL from looping back into the fail strategy.
     */
    private void execute(ScanActionHandler handler, HandlerMessages message) {
      logger.debug("[Supervisor] Sending message {} to handler : {}", message, handler.getName());
      executorService.execute(() -> {
        try {
          handler.execute(message);
        } catch (Throwable e) {
          if (HandlerMessages.FAIL.equals(message)) {
            logger.error("[Supervisor] Handler {} failed to handle fail scenario", handler.getName(), e);
          } else {
            handleFailStrategy(handler, e);
          }
        }
      });
    }

    /**
     * Delayed counterpart of execute used for retries; every throwable goes to the fail strategy,
     * as it is only called with RUN_ONCE.
     */
    private void schedule(ScanActionHandler handler, HandlerMessages message, long seconds) {
      logger.debug("[Supervisor] Scheduling execution for {} in {} seconds.", handler.getName(), seconds);
      executorService.schedule(() -> {
        try {
          handler.execute(message);
        } catch (Throwable e) {
          handleFailStrategy(handler, e);
        }
      }, seconds, TimeUnit.SECONDS);
    }

    private void stop(ScanActionHandler handler) {
      handler.stop();
    }

    private void runFailureScenario(String handlerName, Map<String, Object> handlerMap) {
      ScanActionHandler handler = null;
      try {
        handler = new EmptyScanActionHandler(deliveryManager.applicationContext, handlerName + AFFIX_HANDLER_EMPTY, handlerMap);
      } catch (Exception e) {
        logger.error("[Supervisor] Unable to create {}. Aborting.", EmptyScanActionHandler.class);
        // The RuntimeException propagates out of create and up through the manager's execute.
        throw new RuntimeException(e);
      }

      execute(handler, HandlerMessages.FAIL);
    }

    /**
     * Rereads the backoff setting on every failure, so a config change applies to the next
     * failure. A positive value chooses retries with backoff; zero chooses the immediate failure
     * strategy.
     */
    private void handleFailStrategy(ScanActionHandler handler, Throwable t) {
      int expBackoff = deliveryManager.getStrategyExpBackoff();

      if (expBackoff > 0) {
        if (expBackoff != this.expBackoff) {
          logger.debug("[Supervisor] Using backoff retry strategy with expbackoff : {}", expBackoff);
          this.expBackoff = expBackoff;
        }
        handleExpBackoffRetryStrategy(handler, t, expBackoff);
      } else {
        if (expBackoff != this.expBackoff) {
          logger.debug("[Supervisor] Using failure strategy.");
          this.expBackoff = expBackoff;
        }
        handleFailureStrategy(handler, t);
      }
    }

    /**
     * Retries ordinary exceptions up to expBackoff times before sending FAIL, and writes an
     * application log entry only when it gives up.
     */
    private void handleExpBackoffRetryStrategy(ScanActionHandler handler, Throwable t, final int expBackoff) {
      boolean permFailure = false;
      Throwable cause = Throwables.getRootCause(t);
      String handlerName = handler.getName();

      try {
        //force full stacktrace logging as we don't know what does the error handling
        logger.error("[Supervisor] Exception from {}", handler, t);

        // no retry for action handler errors or anything more serious than a regular exception
        if (cause instanceof ActionHandlerException || (!(t instanceof Exception))) {

          // scenarios where we directly sent an error so trigger fail strategy
          logger.debug("[Supervisor] Handling exception {}, telling handler {} to handle fail scenario.", cause.getMessage(), handlerName);
          execute(handler, HandlerMessages.FAIL);
          permFailure = true;
          return;
        }

        // calculate time and notify
        // initial retry attempt = 2^0 * 1 min = 1min
        Integer retryNum = deliveryManager.handlerRetries.get(handlerName);
        // Trace with expBackoff 3: the first failure stores 1 and waits 60 s, the second stores 2
        // and waits 120 s, the third stores 3 and waits 240 s, and the fourth finds 3 >= 3 and
        // sends FAIL, so three retries happen in all.
        if (retryNum == null) {
          retryNum = 1;
        } else {
          if (retryNum.intValue() >= expBackoff) {
            logger.debug("[Supervisor] Sending failure message to handler {} as exceeded retry attempt!", handlerName);
            execute(handler, HandlerMessages.FAIL);
            permFailure = true;
            return;
          } else {
            retryNum = retryNum.intValue() + 1;
          }
        }

        logger.debug("[Supervisor] Updating retry count for handler {} to {}", handlerName, retryNum);
        deliveryManager.handlerRetries.put(handlerName, retryNum);
        // The same handler instance is stopped and then rerun by the scheduled task; no new
        // handler is constructed.
        stop(handler);

        // rerun
        schedule(handler, HandlerMessages.RUN_ONCE, (long) ((Math.pow(2, retryNum.intValue() - 1)) * 60));
      } finally {
        // Writes the application log entry only once a permanent failure has been marked; retried
        // failures leave only the server log entry above.
        if (permFailure) {
          // only interested in failures at the moment
          appLogError(cause, handlerName);
        }
      }
    }

    /**
     * Used when backoff is zero: every failure sends FAIL with no retry. A root cause of
     * ActionHandlerException or a non-Exception throwable goes to the application log; other
     * exceptions are written only to the server log with their stack trace.
     */
    private void handleFailureStrategy(ScanActionHandler handler, Throwable t) {
      boolean permFailure = false;
      Throwable cause = Throwables.getRootCause(t);

      try {

        if (cause instanceof ActionHandlerException || !(t instanceof Exception)) {
          permFailure = true;
        }

        logger.debug("[Supervisor] Handling exception {}, telling handler {} to handle fail scenario.", cause.getMessage(), handler.getName());
        execute(handler, HandlerMessages.FAIL);

      } finally {
        if (permFailure) {
          // only interested in failures at the moment
          appLogError(cause, handler.getName());
        } else {
          logger.error("[Supervisor] Handler {} failed with exception", handler.getName(), t);
        }
      }
    }

    private void appLogError(Throwable cause, String handlerName) {
      // The entry carries the handler name and the root cause's message under a fixed message key,
      // logged against the manager's class.
      deliveryManager.applicationLogManager.logError(deliveryManager.getClass(),
          "ScanDeliveryManagerImpl.error-delivering.2",
          new String[]{handlerName, cause.getMessage()});
    }
  }

  /**
   * Create a map object of the input parameters. Note this may produce no userInfo if either the
   * user name is null or when the user cannot be found for that name. This map is used to
   * construct the handler.
   *
   * @param taskDefinition the task definition. {@link JobDefinition#getTasksToExecute()}
   * @param scanAction     the scan action
   * @return the map with the inputs as key value pairs.
   */
  private Map<String, Object> createHandlerMap(ScanJobManager.TaskDefinition taskDefinition,
                                              JobDefinition jobDefinition,
                                              ScanAction scanAction) {
    // ImmutableMap rejects null values and duplicate keys, which is why optional entries below are
    // put only when present and each key is put at most once.
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.put("jobDefinition", jobDefinition);
    builder.put("scanAction", scanAction.getId());
    builder.put("handlerClass", taskDefinition.getHandlerClass());
    builder.put("taskId", taskDefinition.getTaskId());

    String fromEmail = ScanActionUtils.getMailFromOverride(scanAction);

    // When no user is found all user-derived entries are skipped, and the sender can come only
    // from the scan action's override.
    User user = userManager.getUser(jobDefinition.getUserName());
    if (null != user) {

      ScanConfigurationContext scanContext = initScanContext(jobDefinition, scanAction, user);

      builder.put("configuration", scanActionFieldFormatter.buildConfigurationWithContext(scanContext.toContext(), scanAction));

      String userEmail = NotificationUtils.getUserEmailAddress(configManager, user);
      if (StringUtils.isNotEmpty(userEmail)) {
        builder.put("userEmail", userEmail);
      }

      String fullName = user.getFullName();
      if (StringUtils.isNotEmpty(fullName)) {
        builder.put("userFullName", fullName);
      }

      // Sender precedence: the scan action's override, else the user's address, else
      // notify.mail.from only when the user address is null. fromPersonName is added only when no
      // override exists, so an override is never paired with the user's name.
      if (fromEmail == null) {
        fromEmail = userEmail;

        if (!StringUtils.isEmpty(fullName)) {
          builder.put("fromPersonName", fullName);
        }

        if (fromEmail == null) {
          fromEmail = configManager.getString("notify.mail.from", null);
        }
      }

      // Special groups are left out, and the set collapses groups that share a display name.
      Set<String> groupNames = Sets.newHashSet();
      List<Group> groupList = user.getGroups();
      for (Group g : groupList) {
        if (!g.isSpecialGroup()) {
          groupNames.add(g.getDisplayName());
        }
      }
      builder.put("userGroups", groupNames);

      String body = configManager.getString(
              "system.scan.delivery.email-body");

      if (!StringUtils.isEmpty(body)) {
        // The formatted body receives the resolved sender under "email" only when it is not blank.
        Map<String, Object> notificationData = StringUtils.isNotBlank(fromEmail) ?
                ImmutableMap.of("email", fromEmail) : ImmutableMap.of();

        builder.put("body",
                NotificationUtils.formatMessage(configManager,
                        creditUtilities,
                        body,
                        user,
                        notificationData));
      }
    }

    if (StringUtils.isNotBlank(fromEmail)) {
      builder.put("fromEmail", fromEmail);
    }

    builder.put("metaData", ScanActionUtils.isIncludeMetadataXmlFile(scanAction));
    builder.put("metaDataJson", ScanActionUtils.isIncludeMetadataJsonFile(scanAction));
    // The job's scan action, device and user together decide whether archiving is enabled.
    builder.put("enabledArchiving", scanArchiveManager.canScanJobBeArchived(
            jobDefinition.getScanActionId(), jobDefinition.getDeviceId(), jobDefinition.getUserName()));

    return builder.build();
  }

  @NotNull
  private ScanConfigurationContext initScanContext(JobDefinition jobDefinition, ScanAction scanAction, User user) {
    // Without a capture definition the context carries no table-option user fields.
    Capture capture = scanActionManager.getCaptureDefinition(scanAction);
    if (capture == null) {
      return new ScanConfigurationContext(user, jobDefinition);
    }

    // Job field ids must be unique, because toMap throws IllegalStateException on a duplicate key.
    Map<String, String> fieldIDs = jobDefinition.getJobFields().stream()
            .collect(Collectors.toMap(ScanJobField::getId, ScanJobField::getValue));

    // Keeps only table-option fields sourced from users that the job actually filled in, mapping
    // each field id to the submitted value.
    Map<String, String> tableUserRows = capture.getAllFields().stream()
            .filter(f -> f instanceof TableOptionTemplate &&
                    ((TableOptionTemplate) f).getSourceEnum().equals(TableOptionSource.USERS)
                    && fieldIDs.containsKey(f.getId()))
            .collect(Collectors.toMap(Field::getId, f -> fieldIDs.get(f.getId())));

    // TableOptionUsers turns the user-table values into extra field id to value pairs for the
    // configuration context.
    Map<String, String> supportedFields = TableOptionUsers.generateSupportedParameters(userManager, tableUserRows).stream()
            .collect(Collectors.toMap(ScanJobField::getId, ScanJobField::getValue));

    return new ScanConfigurationContext(user, jobDefinition, supportedFields);
  }

  /**
   * Reads system.scan.delivery.exp-backoff with a default of 3; values outside 0 to 10 fall back
   * to 3, so 12 becomes 3 while 0 is kept and disables retries.
   */
  private int getStrategyExpBackoff() {
    int expBackoff = configManager.getInteger("system.scan.delivery.exp-backoff", 3);
    if (expBackoff < 0 || expBackoff > 10) {
      expBackoff = 3; // Disallow exp-backoff over 10 or negative
    }

    return expBackoff;
  }

  public void setScanActionManager(ScanActionManager scanActionManager) {
    this.scanActionManager = scanActionManager;
  }

  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  public void setCreditUtilities(CreditUtilities creditUtilities) {
    this.creditUtilities = creditUtilities;
  }

  public void setScanActionFieldFormatter(final ScanActionFieldFormatter scanActionFieldFormatter) {
    this.scanActionFieldFormatter = scanActionFieldFormatter;
  }

  public ScanArchiveManager getScanArchiveManager() {
    return scanArchiveManager;
  }

  public void setScanArchiveManager(ScanArchiveManager scanArchiveManager) {
    this.scanArchiveManager = scanArchiveManager;
  }

}
