/*
 * Jackson binding target for report parameters. "from-date" and "to-date" go to typed Date fields,
 * and every other JSON property lands in the params map through the any-setter.
 */
package biz.brarorex.pcng.reports;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DataParamsJsonObject {

  private final Map<String, Object> params = new HashMap<>();
  private Date fromDate;
  private Date toDate;

  @JsonAnySetter
  private void setProperties(String key, Object value) {
    // A repeated key overwrites the earlier value, so the last one wins.
    params.put(key, value);
  }

  @JsonSetter("from-date")
  private void setFromDate(@Nullable Date fromDate) {
    this.fromDate = fromDate;
  }

  @JsonSetter("to-date")
  private void setToDate(@Nullable Date toDate) {
    this.toDate = toDate;
  }

  @Nullable
  public Date getFromDate() {
    return fromDate;
  }

  @Nullable
  public Date getToDate() {
    return toDate;
  }

  public boolean containsKey(String key) {
    return params.containsKey(key);
  }

  public Set<String> getKeys() {
    // The returned set is a live view of the map's keys, not a copy.
    return params.keySet();
  }

  public Object getValue(String key) {
    return params.get(key);
  }

}
