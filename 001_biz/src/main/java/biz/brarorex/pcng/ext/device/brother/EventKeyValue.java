package biz.brarorex.pcng.ext.device.brother;

/**
 * One KeyValueData entry of a device event (a Key element and its Value element).
 */
public class EventKeyValue {

  private final String _key;
  private final String _value;

  public EventKeyValue(String key, String value) {
    _key = key;
    _value = value;
  }

  public String getKey() {
    return _key;
  }

  public String getValue() {
    return _value;
  }

  @Override
  public String toString() {
    return _key + "=" + _value;
  }
}
