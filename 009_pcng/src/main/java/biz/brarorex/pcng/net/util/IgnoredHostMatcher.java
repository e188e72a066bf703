package biz.brarorex.pcng.net.util;

/**
 *  Used for managing a list of ignored host patterns.
 *
 */
public interface IgnoredHostMatcher
{
  /**
   * Both implementations here skip blank hosts.
   */
  public void addIgnoredHost (String host);
  
  public boolean isIgnoredHost (String host);
}
