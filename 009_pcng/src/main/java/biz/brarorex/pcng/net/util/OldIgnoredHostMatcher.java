package biz.brarorex.pcng.net.util;

import biz.brarorex.pcng.util.GlobStringList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The old glob-style host matcher.
 *
 */
public class OldIgnoredHostMatcher implements IgnoredHostMatcher
{
  private static final Log logger = LogFactory.getLog (OldIgnoredHostMatcher.class);
  
  private GlobStringList _list;
  
  public OldIgnoredHostMatcher ()
  {
    _list = new GlobStringList ();
  }
  
  
  
  /**
   * Adds a host to be ignored.  
   * 
   * <p>For example: <tt>www.microsoft.com</tt> or <tt>.microsoft.com</tt> (and other subdomains) or 
   * <tt>www.microsoft.*</tt> (glob style).
   * 
   * @param host
   */
  public void addIgnoredHost (String host)
  {
    // Blank hosts are skipped, and the rest are trimmed but not lower-cased.
    if (StringUtils.isNotBlank (host))
    {
      try
      {
        String ignoredDomain = host.trim ();
        
        // Entries with '*' are used as globs unchanged, with no subdomain prefix.
        if (ignoredDomain.contains ("*"))
        {
          _list.add (ignoredDomain);
        }
        else
        {
          // A leading dot is stripped, so ".example.com" and "example.com" make the same entry.
          if (ignoredDomain.charAt (0) == '.')
            ignoredDomain = ignoredDomain.substring (1); // Remove the preceding dot
          
          _list.addRegex ("(?:.*?\\.)?" + GlobStringList.convertGlobToRegex (ignoredDomain));
        }
      } 
      catch (Exception globe)
      {
        // A pattern that fails to convert or compile is logged and skipped, not thrown.
        logger.error ("Error adding ignored domain: " + host + ". " + globe.getMessage ());
      }
    }
  }
  
  
  /**
   * Returns true if the host specified is an ignored host.  
   * 
   * @param host
   * @return
   */
  public boolean isIgnoredHost (String host)
  {
    // The host is passed on without trimming or lower-casing.
    return _list.matchesAny (host);
  }


}
