/*
 * Sorts ignored-host entries into three stores by their form: entries with '*' go to a glob list,
 * dotted-quad addresses go to an exact set, and other names go to a DomainList. Entries are
 * trimmed and lowercased both when added and when checked.
 */
package biz.brarorex.pcng.net.util;

import biz.brarorex.pcng.util.GlobStringList;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A fast host matcher.
 *
 */
public class FastIgnoredHostMatcher implements IgnoredHostMatcher
{
  private static final Log logger = LogFactory.getLog (FastIgnoredHostMatcher.class);
  
  private GlobStringList _wildcardList;

  private DomainList _domainList;
  
  // IP addresses are matched exactly in this set
  private Set<String> _exactMatches;
  
  private static final Pattern REGEX_IP_ADDRESS = Pattern.compile ("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
  
  public FastIgnoredHostMatcher ()
  {
    _wildcardList = new GlobStringList ();
    _domainList = new DomainList ();
    _exactMatches = new HashSet<String> ();
  }
  
  
  public void addIgnoredHost (String host)
  {
    host = StringUtils.trimToNull (host);
    if (host == null)
      return;
    
    host = host.toLowerCase ();
    // Entries containing '/' are logged at debug level and dropped.
    if (host.indexOf ('/') >= 0)
    {
      // no support for URL-style hosts
      if (logger.isDebugEnabled ())
        logger.debug ("Invalid ignored hostname (contains '/'): " + host);
      return;
    }
    
    // The wildcard test comes first, so "10.0.*.*" goes to the glob list rather than the address
    // set.
    if (host.indexOf ('*') >= 0)
    {
      if (logger.isDebugEnabled ())
        logger.debug ("Adding ignored host (wildcard): " + host);
      _wildcardList.add (host);
    }
    else if (isIpAddress (host))
    {
      if (logger.isDebugEnabled ())
        logger.debug ("Adding ignored IP address: " + host);
      _exactMatches.add (host);
    }
    else
    {
      if (logger.isDebugEnabled ())
        logger.debug ("Adding ignored host: " + host);
      // The entry covers the name and all its subdomains; ".example.com" behaves like
      // "example.com" because the leading dot is skipped.
      _domainList.addDomain (host);
    }
  }

  
  public boolean isIgnoredHost (String host)
  {
    host = StringUtils.trimToNull (host);
    if (host == null)
      return false;
    
    host = host.toLowerCase ();
    // Checks the domain tree first, then the exact address set, then the glob list.
    if (_domainList.containsMatch (host))
      return true;

    if (_exactMatches.contains (host))
      return true;

    return _wildcardList.matchesAny (host);
  }
  
  private boolean isIpAddress (String ip)
  {
    return REGEX_IP_ADDRESS.matcher (ip).matches ();
  }
  
}
