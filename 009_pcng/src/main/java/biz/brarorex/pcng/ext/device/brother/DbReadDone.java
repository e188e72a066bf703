/*
 * Event carrying the result of a database read: an error code, which is 1 until set, and a map of
 * key-value results filled through addKeyValue.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

public class DbReadDone extends SerioEvent {

  private int _errorCode = 1;
  private Map<String, String> _oidValues = new HashMap<String, String>();

  public DbReadDone(Map<String, String> urlParams, String version) {
    super(urlParams, version);
  }

  public void setErrorCode(int errorCode) {
    this._errorCode = errorCode;
  }

  /**
   * A repeated key replaces the earlier value, and getValue returns null for any key that was
   * never added.
   */
  public void addKeyValue(String key, String value) {
    _oidValues.put(key, value);
  }

  public String getValue(String key) {
    return _oidValues.get(key);
  }

  public int getErrorCode() {
    return _errorCode;
  }


}
