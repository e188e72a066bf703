/*
 * Holds a decoded JSON reply as a flat map. Through @JsonAnySetter, Jackson passes every top-level
 * property to setProperties. get returns a value, or null after logging the server's "error"
 * field.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAPIResponse {

  private static final Logger logger = LoggerFactory.getLogger(NetworkAPIResponse.class);

  private Map<String, Object> properties = new HashMap<>();

  @JsonAnySetter
  public void setProperties(String key, Object value) {
    properties.put(key, value);
  }

  @Nullable
  public Object get(String key) {
    // A key present with a JSON null counts as missing.
    if (findKey(key)) {
      return properties.get(key);
    } else {
      if (getError() != null) {
        logger.error(getError());
      }
      return null;
    }
  }

  /* Returns the error message sent by the server, if any. */
  public String getError() {
    return (String) properties.get("error");
  }

  private boolean findKey(String key) {

    if (properties.get(key) == null) {
      logger.debug("Cannot find key: " + key);
      return false;
    } else {
      return true;
    }
  }
}
