/*
 * Holds the settings that are serialized to JSON for a device's remote configuration endpoint; any
 * field left null is left out of the output.
 */
package biz.brarorex.pcng.ext.device.kyocera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
class KyoceraAutoSetupConfigJson {

  String deviceName;
  String serverHostname;
  String serverPort;
  String serverPortHttp;
  String fingerprint;
  String logToDisk;
  String localeOverride;
}
