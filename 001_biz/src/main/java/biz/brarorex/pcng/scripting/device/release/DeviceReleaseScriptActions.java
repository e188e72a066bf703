package biz.brarorex.pcng.scripting.device.release;

import biz.brarorex.pcng.scripting.device.DeviceScriptActions;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

import liquibase.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device script actions that provide methods to manipulate the held print job.
 */
public class DeviceReleaseScriptActions extends DeviceScriptActions {

  private static final Logger logger = LoggerFactory.getLogger(DeviceReleaseScriptActions.class);
  private final JobWrapper    _job;

  private final DeviceReleaseScriptState _scriptState;

  public DeviceReleaseScriptActions(DeviceReleaseScriptState scriptState,
                                    ApplicationLogManager appLogManager,
                                    UserManager userManager,
                                    ConfigManager configManager,
                                    NotificationManager notificationManager) {
    super(scriptState, appLogManager, userManager, configManager, notificationManager);
    _scriptState = scriptState;
    // One wrapper per actions instance, so getHeldJob returns the same object on every call, and
    // its calls change this instance's script state.
    _job = new JobWrapper();
  }

  @SuppressWarnings("unused") // Referenced by javascript
  public JobWrapper getHeldJob() {
    return _job;
  }

  /**
   * Represents a held print job that can be manipulated by script
   * <p>
   * Note that the class is not a static class so that it holds a
   * reference to the outer class.
   * </p>
   */
  public class JobWrapper {

    @SuppressWarnings("unused") // Referenced by javascript
    public void blockRelease() {
      logger.debug("Blocking release of held job");
      _scriptState.setActionBlockJobRelease();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public void blockRelease(String deniedReason) {
      // Release is blocked before the reason is checked, so a null or empty reason still blocks. A
      // reason is only recorded when it is non-empty, so an earlier reason is kept otherwise.
      blockRelease();
      if (StringUtil.isNotEmpty(deniedReason)) {
        logger.debug("Setting denied reason to {}", deniedReason);
        _scriptState.setActionDeniedReason(deniedReason);
      }
    }

    @Override
    public String toString() {
        return "DeviceReleaseJobActions";
    }
  }
}
