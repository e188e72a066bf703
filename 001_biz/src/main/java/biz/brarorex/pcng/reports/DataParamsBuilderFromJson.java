/*
 * Turns report parameters deserialized from JSON into a DataParams, checked against the
 * ReportDefinition's parameter definitions. The constructor copies the from and to dates, then
 * throws ServiceException for any key that no definition names. build() then sets each defined
 * parameter that is present in the JSON, converting it by its data type. Both steps fill one
 * DataParams, so repeated build() calls return the same instance.
 */
package biz.brarorex.pcng.reports;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.ServiceException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.util.ClassUtils;

public class DataParamsBuilderFromJson {

  private final ReportDefinition reportDefinition;
  private final DataParamsJsonObject jsonObject;
  private final DataParams dataParams;
  private final List<String> validKeys;

  public DataParamsBuilderFromJson(ReportDefinition reportDefinition,
                                   DataParamsJsonObject jsonObject) {

    this.reportDefinition = reportDefinition;
    this.jsonObject = jsonObject;
    this.dataParams = new DataParams();
    this.validKeys = Arrays.stream(reportDefinition.getParamDefinitions())
        .map(ParamDefinition::getName)
        .collect(Collectors.toList());

    // The dates are kept outside the key map, so from-date and to-date are never reported as
    // invalid keys.
    setDates();
    checkInvalidKeys();
  }

  public DataParams build() {
    Arrays.stream(reportDefinition.getParamDefinitions())
        .filter(this::checkParameters)
        .forEach(this::setValue);

    return dataParams;
  }

  private void setDates() {
    if (jsonObject.getToDate() != null) {
      dataParams.setToDate(jsonObject.getToDate());
    }

    if (jsonObject.getFromDate() != null) {
      dataParams.setFromDate(jsonObject.getFromDate());
    }
  }

  private boolean checkParameters(ParamDefinition paramDefinition) {
    return jsonObject.containsKey(paramDefinition.getName());
  }

  private void checkInvalidKeys() {
    for (String key : jsonObject.getKeys()) {
      if (!validKeys.contains(key)) {
        throw new ServiceException("Error processing JSON parameters. Invalid parameter "
            + "provided: " + key);
      }
    }
  }

  private void setValue(ParamDefinition definition) {

    Class<?> dataType = definition.getDataType();
    Object value = jsonObject.getValue(definition.getName());

    // A key given with a JSON null fails here with NullPointerException instead of being skipped.
    Preconditions.checkNotNull(value, "JSON value cannot be null");

    if (ClassUtils.isPrimitiveOrWrapper(dataType)
        || dataType == String.class
        || dataType == ArrayList.class) {

      if (definition.getName().equalsIgnoreCase("job-type-all")) {
        // Each element is cast to String and looked up with PrintJobType.getEnum. A non-string
        // element throws ClassCastException.
        value = ((ArrayList<?>) value).stream()
            .map(v -> PrintJobType.getEnum((String) v))
            .collect(Collectors.toList());
      } else if (definition.getName().equalsIgnoreCase("printer-list")) {
        value =  ((ArrayList<?>) value).stream()
            .map(number -> Long.valueOf(String.valueOf(number)))
            .collect(Collectors.toList());
      }

      dataParams.setParam(definition.getName(), value);

      return;
    }

    // Other data types are enums, resolved through their static getEnum(String) method
    Object obj = invokeMethod(definition, String.valueOf(value).toUpperCase());

    // The text was upper-cased before the lookup, so "weekly" is looked up as "WEEKLY". A null
    // result fails here.
    Preconditions.checkNotNull(obj, "Enum value not recognised.");

    dataParams.setParam(definition.getName(), obj);

  }


  @Nullable
  private Object invokeMethod(ParamDefinition definition, String value) {
    try {
      // The method is invoked with a null receiver, so it must be static and declared on the data
      // type itself. Any reflection failure is rethrown as ServiceException.
      Method method = definition.getDataType().getDeclaredMethod("getEnum", String.class);
      method.setAccessible(true);
      return method.invoke(null, value);
    } catch (Exception e) {
      throw new ServiceException("Something went wrong! " + e.getMessage(), e);
    }
  }

}
