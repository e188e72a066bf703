/*
 * Stores domain names as a tree of labels, read right to left, so the path for "mail.example.com"
 * is com, then example, then mail. addDomain marks the last node of a path complete, and a
 * complete node stands for that domain and all its subdomains. containsMatch walks a host's labels
 * the same way and returns true at the first complete node. iterateDomain supplies the labels to
 * both methods, after trimming and lowercasing.
 */
package biz.brarorex.pcng.net.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * A set of domains that are grouped heirarchically into subdomains.
 * If a parent domain is listed as "ignore", then child domains are assumed ignored.
 * 
 *
 */
public class DomainList
{
  /**
   * The root has a null name and parent, and it is never marked complete. getFullName and
   * populateCompleteSubDomainList rely on that null name to stop at, or skip, the root.
   */
  private DomainPart _root = new DomainPart (null, null);

  public synchronized void addDomain (String domain)
  {
    Iterator<String> dpIter = iterateDomain (domain);
    DomainPart last = _root;
    while (dpIter.hasNext ())
    {
      String part = dpIter.next ();
      // Skips labels that are empty after trimming, such as the middle one in "a. .com". Runs of
      // dots never reach here because hasNext skips them.
      if (part != null && part.length () != 0)
      {
        DomainPart dl = last.getSubDomainCreateIfRequired (part);
        // If an ancestor is already complete, the new domain is already covered and nothing
        // changes. For example, adding "a.example.com" after "example.com" stops at example.
        if (dl.isComplete ())
          return; // parent domain is included already
        
        last = dl;
      }
    }

    // Input that is empty or only dots never moves past the root, so nothing is marked. Otherwise
    // the last node becomes complete and its descendants are dropped: adding "b.com" after
    // "a.b.com" removes the a child.
    if (last != _root)
      last.setComplete (true);
  }

  public synchronized boolean containsMatch (String host)
  {
    Iterator<String> it = iterateDomain (host);
    DomainPart last = _root;
    while (it.hasNext ())
    {
      String part = it.next ();
      if (part != null && part.length () != 0)
      {
        // Uses the lookup that never creates nodes, so queries do not grow the tree.
        DomainPart dl = last.getSubDomain (part);
        if (dl == null)
          return false;
        else if (dl.isComplete ())
          return true;
        else
          last = dl;
      }
    }
    return false;
  }
  
  
  public List<String> getCompleteDomainList ()
  {
    List<String> l = new ArrayList<String> ();
    populateCompleteSubDomainList (l, _root);
    return l;
  }


  /**
   * Stops descending at complete nodes, which have no children anyway. TreeMap ordering sorts the
   * results by label from the top level down, so "b.com" comes before "a.net".
   */
  private void populateCompleteSubDomainList (List<String> l, DomainPart part)
  {
    if (part._name != null && part._complete)
    {
      l.add (part.getFullName ());
    }
    else if (part._subDomains != null)
    {
      for (DomainPart subPart : part._subDomains.values ())
      {
        populateCompleteSubDomainList (l, subPart);
      }
    }
  }
  
  
  public void dumpDomainTree ()
  {
    dumpSubDomainTree (_root, 0);
  }
  
  
  private void dumpSubDomainTree (DomainPart part, int depth)
  {
    // The root is at depth 0 and prints nothing. Its children are at depth 1 with no padding, and
    // each deeper level adds two spaces.
    if (part._name != null)
      System.out.println (StringUtils.leftPad("", (depth - 1) * 2) + part._name);
    if (part._subDomains == null)
      return;
    for (DomainPart subPart : part._subDomains.values ())
    {
      dumpSubDomainTree (subPart, depth + 1);
    }
  }


  ////////////////////////////////////////////////////////////////////////////

  private class DomainPart
  {
    /**
     * When true, this node and every name beneath it match.
     */
    private boolean _complete;

    private DomainPart  _parent; 

    private String      _name;

    /**
     * Stays null until the first child is added, and is set back to null when the node becomes
     * complete.
     */
    private Map<String, DomainPart> _subDomains = null;


    public DomainPart (DomainPart parent, String name)
    {
      _parent = parent;
      _name = name;
    }


    public DomainPart getSubDomain (String name)
    {
      if (_subDomains == null)
        return null;

      return _subDomains.get (name);
    }


    public DomainPart getSubDomainCreateIfRequired (String name)
    {
      DomainPart dl = getSubDomain (name);
      if (dl == null)
        dl = addSubDomain (name);

      return dl;
    }


    private DomainPart addSubDomain (String name)
    {
      if (_subDomains == null)
      {
        _subDomains = new TreeMap<String, DomainPart> ();
      }

      DomainPart dl = new DomainPart (this, name);
      _subDomains.put (name, dl);
      return dl;
    }


    public final boolean isComplete ()
    {
      return _complete;
    }


    public final void setComplete (boolean complete)
    {
      _complete = complete;
      // Children are discarded because containsMatch returns true at this node before it could
      // ever reach them.
      if (complete && _subDomains != null)
      {
        _subDomains = null; // Garbage subdomains
      }
    }
    
    
    public final String getFullName ()
    {
      StringBuilder sb = new StringBuilder ();
      // Walks from this node up to the root, excluding the root, and joins the labels with dots.
      // The mail node under example under com yields "mail.example.com".
      for (DomainPart p = this; p != null && p._parent != null; p = p._parent)
      {
        if (sb.length () != 0)
          sb.append ('.');
        sb.append (p._name);
      }
      return sb.toString ();
    }

    @Override
    public String toString ()
    {
      StringBuilder sb = new StringBuilder (50);
      sb.append ("[name=").append (_name);
      if (_subDomains != null)
      {
        sb.append (",");
        sb.append ("subdomains=").append (_subDomains);
      }
      sb.append ("]");
      return sb.toString ();
    }

  }


  // Iterate through a domain in parts
  // sub.sub.domain.com returns com, domain, sub, sub
  private static Iterator<String> iterateDomain (final String domain)
  {
    return new Iterator<String> ()
    {
      // Lookups are case-insensitive because both adding and matching go through this lowercasing.
      private String _domain = StringUtils.trimToEmpty (domain).toLowerCase ();
      private int    _lastDotIdx = _domain.length ();


      public boolean hasNext ()
      {
        // Skips trailing and repeated dots, so "example.com." yields "com" then "example". next
        // depends on this skip, so each call to next must be preceded by a call to hasNext.
        while (_lastDotIdx > 0 && _domain.charAt (_lastDotIdx - 1) == '.')
          _lastDotIdx--;
        
        return _lastDotIdx > 0;
      }


      public String next ()
      {
        // After the leftmost label has been returned, _lastDotIdx is -1, so hasNext reports false
        // and any further call to next throws.
        if (_lastDotIdx < 0)
          throw new IllegalStateException ("Iterator already complete.");

        int dotIdx = _domain.lastIndexOf ('.', _lastDotIdx - 1);
        String part;
        if (dotIdx < 0)
        {
          part = _domain.substring (0, _lastDotIdx);
          _lastDotIdx = -1;
        }
        else
        {
          part = _domain.substring (dotIdx + 1, _lastDotIdx);
          _lastDotIdx = dotIdx;
        }

        return part.trim ();
      }


      public void remove ()
      {
      }
    };

  }


}
