package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.util.TaskStatus;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;

/**
 * This page is based on the idea of simply monitoring the status of
 * a long running task (using the background task manager). 
 */
public abstract class LongRunningTaskStatus 
	extends BasePaperCutPage
	implements IExternalPage
{	
	/** Number of requests to make before setup times out. */
	private static final long MAX_SETUP_REQUESTS = 10;
	
	public abstract BackgroundTaskManager getBackgroundTaskManager();
	
	/** [r/w] The task status, set in the method activateExternalPage */
	public abstract TaskStatus getTaskStatus();
	public abstract void setTaskStatus(TaskStatus value);
	
	public abstract long getRequestCount();
	public abstract void setRequestCount(long value);
	
	public abstract String getTaskID();
	public abstract void setTaskID(String value);

	/** [r/w] Whether the status window may finish by itself once the task is complete. */
	public abstract boolean isAutoFinish();
	public abstract void setAutoFinish(boolean value);
	
	/**
	 * Adds the task status to the background task manager's status holder.  
	 */
	public void addTask(TaskStatus task)
	{
		getBackgroundTaskManager().addTaskStatusToHolder(task);		
	}
	
	
    /**
     * Returns whether the task setup phase is taking too long, i.e. no task status
     * is available after more than the maximum number of setup requests. 
     */
    public boolean isSetupTimedOut()
    {
        // The count starts at 0. With a limit of 10, a status that is still missing times out at
        // count 11, the twelfth load.
        return getTaskStatus() == null && getRequestCount() > MAX_SETUP_REQUESTS;
    }
	
	public void activateExternalPage(Object[] params, IRequestCycle cycle) 
	{
		// Parameter order must match the arguments built in getUrlForPage after the page name:
		// task ID first, then the request count as a Long.
		String taskID = (String)params[0];
		long requestCount = (Long)params[1];
		setRequestCount(requestCount);
		setTaskID(taskID);
		// The auto finish flag is an optional third parameter.
		setAutoFinish(params.length > 2 && Boolean.TRUE.equals(params[2]));

		// This is null while the task has not yet been added to the holder, and isSetupTimedOut
		// depends on that.
		TaskStatus taskStatus = getBackgroundTaskManager().getTaskStatusFromHolder(taskID);
		
		setTaskStatus(taskStatus);
	}

	@Override
	public AccessRightList getPageAccessRights() {
		return null;  // no special page access rights required.
	}
	
	/** Re-reads this page every X seconds */
	public String getRefreshMetaContent()
	{
		String secs;
		if (getTaskStatus() == null)
			secs = getRequestCount() == 0 ? "1" : "2"; // wait one second the first time, two after that
		else
			secs = "5";
		// Each refresh asks for the next count. For example, the first load (count 0, no status
		// yet) refreshes after 1 second to count 1.
		return secs + ";url=" + getUrlForPage(getTaskID(), getRequestCount() + 1, isAutoFinish());
	}
	
	public String getUrlForPage(String taskID)
	{
		return getUrlForPage(taskID, 0);		
	}
	
	/**
	 * Returns the string url for this page with the specified taskID
	 * url parameter and request count which is the count of how many
	 * times this page had been executed. 
	 */	
	public String getUrlForPage(String taskID, long requestCount)
	{
		return getUrlForPage(taskID, requestCount, false);
	}

	private String getUrlForPage(String taskID, long requestCount, boolean autoFinish)
	{
		IRequestCycle cycle = getPage().getRequestCycle();
		IEngineService externalService = cycle.getEngine().getService("external");
		Object[] serviceArgs = { getPage().getPageName(), taskID, requestCount, autoFinish };	
		ILink link = externalService.getLink(cycle, null, serviceArgs);
		return link.getURL();
	}
	
	/**
	 * Returns the javascript that can be used for opening a window for the long 
	 * running task status page with the specified task id. 
	 */
	public String getPopupJavaScriptForPage(String taskID)
	{
		return getPopupJavaScriptForPage(taskID, false);
	}

	/**
	 * As {@link #getPopupJavaScriptForPage(String)}; with autoFinish set, the status window may
	 * finish by itself once the task is complete.
	 */
	public String getPopupJavaScriptForPage(String taskID, boolean autoFinish)
	{
		// The task ID is also used as the window name passed to window.open below.
		if (taskID.contains("-"))
			throw new IllegalArgumentException("The task id cannot contain hyphens.  IE doesn't like it.");
		
		final String js = "window.open('" + getUrlForPage(taskID, 0, autoFinish) 
		    + "', '" + taskID 
	        + "', 'toolbar=0,location=0,directories=0,status=yes,menubar=no,scrollbars=1,resizable=yes"
	        + ",width=" + String.valueOf(600) + ",height=" + String.valueOf(450) 
	        + "'" + ");";
		
		return js;
	}	
	
	/**
	 * Prepares the passed in message to be displayed in HTML by replacing new lines with
	 * "<br />" tags, and some other appearance-related modifications.
	 */
	public String formatMessageAsHTML(String msg)
	{
	    // replace \n with <br/>:
	    msg = msg.replace("\n", "<br />\n");
	    
	    // wrap the word ERROR in an error span:
	    msg = msg.replaceAll("(?i)error", "<span class=\"error\">ERROR</span>");	    
	    
	    // The match is case-insensitive and not bound to whole words, so "Errors" becomes the span
	    // followed by "s".
	    return msg;
	}
}
