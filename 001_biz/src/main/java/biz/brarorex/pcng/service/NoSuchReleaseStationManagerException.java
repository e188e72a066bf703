package biz.brarorex.pcng.service;

/**
 * Thrown when a release station manager cannot be found.
 */
public class NoSuchReleaseStationManagerException extends Exception {

  private static final long serialVersionUID = 3741737128276188299L;

  /**
   * A checked exception, so callers must catch or declare it.
   */
  public NoSuchReleaseStationManagerException(String msg) {
    super(msg);
  }
}
