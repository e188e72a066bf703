/*
 * Copies an existing printer and attaches a name-to-value attribute map. Values are looked up by
 * name and can be converted on the way out, and two helpers derive the release-station mode and
 * the compatible redirect queue ids from fixed keys.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.util.StringDataUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class BasicPrinterWithAttributes extends BasicPrinter {

  private final Map<String, String> attributes;

  public BasicPrinterWithAttributes(final BasicPrinter basicPrinter,
                                    final Map<String, String> attributes) {
    super(basicPrinter);
    // The map is kept by reference, so later changes by the caller show through every getter.
    this.attributes = attributes;
  }

  public Optional<String> attributeValue(final String attributeName) {
    return Optional.ofNullable(attributes.get(attributeName));
  }

  public <T> Optional<T> attributeValue(final String attributeName, Function<String, T> converter) {
    return attributeValue(attributeName).map(converter);
  }

  public Set<String> attributeNames() {
    return attributes.keySet();
  }

  public Map<String, String> attributeMap() {
    return Collections.unmodifiableMap(attributes);
  }

  /**
   * A missing attribute, or a value for which ReleaseMode.getEnum returns null, falls back to
   * DISABLED.
   */
  public ReleaseMode getReleaseStationMode() {
    return attributeValue("release-station.mode")
            .flatMap(attrValue -> Optional.ofNullable(ReleaseMode.getEnum(attrValue)))
            .orElse(ReleaseMode.DISABLED);
  }

  public List<Long> getCompatibleRedirectQueueIds() {
    List<String> redirectParts =
            Attributes.getLongAttributeValues(attributeMap(),
                    "redirect.compatible-queues");
    // The parts are joined with no separator before they are parsed into longs.
    return StringDataUtils.stringToListOfLongs(StringUtils.join(redirectParts, ""));
  }
}
