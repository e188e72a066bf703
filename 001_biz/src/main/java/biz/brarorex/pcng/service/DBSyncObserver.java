/*
 * Observer notified before and after a database sync; the post-sync call receives counts keyed by
 * name.
 */
package biz.brarorex.pcng.service;

import java.util.Map;

public abstract interface DBSyncObserver
{
  public abstract void notifyPreSync();
  
  public abstract void notifyPostSync(Map<String, Integer> syncCounts);
}
