/*
 * Maps the guest-access capability's single mapping key to its list of commons-lang enum values,
 * and filters that list either by enum names or by enum instances. The one-entry map is built
 * lazily on the first getKeyMapping call, and both filter methods read through it. An unknown key
 * gives a null list, which is returned as-is when no filter is given and otherwise throws
 * NullPointerException once iteration starts.
 */
package biz.brarorex.pcng.ext.device;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.ext.device.SupportsAuthGuestAccessEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.enums.Enum;

public class CapabilityAuthGuestAccess {

  private static Map<String, List<? extends Enum>> KEY_MAPPING;

  public static final Map<String, List<? extends Enum>> getKeyMapping() {
    if (KEY_MAPPING == null) {
      KEY_MAPPING =
          ImmutableMap.<String, List<? extends Enum>>builder()
              .put(
                  SupportsAuthGuestAccessEnum.getMappingKey(),
                  SupportsAuthGuestAccessEnum.getEnumList())
              .build();
    }
    return KEY_MAPPING;
  }

  /**
   * With no filter, the full mapped list is returned itself rather than a copy. With a filter,
   * matches follow the mapping's order, and a name given twice adds that enum twice.
   */
  @SuppressWarnings("unchecked")
  public static List<? extends Enum> toEnumList(String key, Optional<List<String>> filteredValues) {
    List<? extends Enum> enumList = getKeyMapping().get(key);
    if (!filteredValues.isPresent()) {
      return enumList;
    }
    List<Enum> matched = new ArrayList<>();
    for (Enum e : enumList) {
      for (String value : filteredValues.get()) {
        if (e.getName().equals(value)) {
          matched.add(e);
        }
      }
    }

    return matched;
  }

  @SuppressWarnings("unchecked")
  public static List<? extends Enum> getEnumList(
      String key, Optional<List<? extends Enum>> filteredValues) {
    List<? extends Enum> enumList = getKeyMapping().get(key);
    List<Enum> matched = new ArrayList<>();
    for (Enum e : enumList) {
      // The filter must be present, because Guava's Optional.get throws IllegalStateException when
      // it is absent. Matching uses equals, not the name.
      for (Enum value : filteredValues.get()) {
        if (e.equals(value)) {
          matched.add(e);
        }
      }
    }
    return matched;
  }
}
