/*
 * Gives device job scripts a small set of write actions on the job, exposed as a JobWrapper
 * through getJob(). The wrapper does not change the job itself. It checks what the script passes
 * in and records the result in the shared DeviceJobScriptState, where a cost override and an
 * accumulated comment stay until that state is read.
 */
package biz.brarorex.pcng.scripting.device.jobs;

import biz.brarorex.pcng.scripting.device.DeviceScriptActions;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceJobScriptActions extends DeviceScriptActions {

  private static final Logger logger = LoggerFactory.getLogger( DeviceJobScriptActions.class );

  /**
   * Created once per instance; as a non-static inner class it writes into this instance's
   * _scriptState.
   */
  private final JobWrapper _job;
  private final DeviceJobScriptState _scriptState;

  public DeviceJobScriptActions( DeviceJobScriptState scriptState,
                                 ApplicationLogManager appLogManager,
                                 UserManager userManager,
                                 ConfigManager configManager,
                                 NotificationManager notificationManager) {
    super( scriptState, appLogManager, userManager, configManager, notificationManager);

    _scriptState = scriptState;
    _job = new JobWrapper();
  }

  public JobWrapper getJob() {return _job;}

  @SuppressWarnings( "unused" )

  public class JobWrapper {
    /**
     * NaN and negative values are logged and dropped, leaving any earlier override in place; e.g.
     * -1.5 is ignored while 0.0 is stored as a zero-cost override. Positive infinity passes both
     * checks and is stored.
     */
    public void setCost( double cost ) {

      if( Double.isNaN( cost ) ) {
        logger.warn( "Device script trying to set job cost to an invalid number (NaN). Ignoring." );
        return;
      }

      if( cost < 0.0 ) {
        logger.warn( "Device script trying to set job cost to a negative value: " + cost + ". Ignoring." );
        return;
      }

      if( cost >= 0.0 ) {
        logger.debug( "Device script setting cost to {}", cost );
        _scriptState.setActionOverrideJobCost( cost );
      }
    }


    /**
     * Repeated calls append to one comment string: existing "Color job" plus "urgent" gives "Color
     * job urgent", and existing "Color job " plus "urgent" gives the same, because a space is
     * inserted only when the current text does not already end in one.
     */
    public void addComment(String newComment) {

      if(StringUtils.isBlank(newComment)) {
        logger.error("Device script comment is empty or null so ignoring.");
        return;
      }

      logger.debug( "Device script adding job comment {}", newComment );
      String scriptComment = _scriptState.getActionAddComment();

      if( StringUtils.isBlank( scriptComment ) ) {
        _scriptState.setActionAddComment( newComment );
      } else {
        char lastChar = scriptComment.charAt( scriptComment.length() - 1 );
        if( lastChar != ' ' ) {
          _scriptState.setActionAddComment( scriptComment  + " " + newComment );
        } else {
          _scriptState.setActionAddComment( scriptComment  + newComment );
        }
      }
    }

    @Override
    public String toString() {
      return "JobActions";
    }
  }
}
