/*
 * Builds the XML body of a scan-and-send command. The device is told to POST scanned files as
 * octet-stream to the stream URL, using colour mode, resolution, file type and duplex from the
 * settings map. It then calls the finish URL and shows a title and message on its screen.
 * Constructor values go into the XML exactly as given. The three private helpers turn enum values
 * from the settings map into the device's own words and fall back to defaults.
 */
package biz.brarorex.pcng.ext.device.brother;

import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;

import java.util.Map;

public class IoScanAndSendCommand extends SerioCommand {

  private final String _scanLabel;
  private final String _streamURL;
  private final String _finURL;

  private final Map<String, String> _scanSettings;
  private final String _message;

  public IoScanAndSendCommand(String scanLabel, String streamURL, Map<String, String> scanSettings, String finURL, String message) {
    _scanLabel = scanLabel;
    _streamURL = streamURL;
    _scanSettings = scanSettings;
    _finURL = finURL;
    _message = message;
  }

  @Override
  public String getBody() {
    // The ___FILE_COUNT___ and ___FILE_DATA___ markers stay in the string as literal placeholders,
    // because getBody never replaces them.
    String txProfiles =
        "<Http>\n" +
        "<HttpParams>\n" +
        "<Url>" + _streamURL + "?filecount=___FILE_COUNT___</Url>\n" +
        "<AccessMethod>POST</AccessMethod>\n" +
        "<AdditionalHttpHeaders>\n" +
        "<HttpHeader>\n" +
        "<HeaderName>Content-Type</HeaderName>\n" +
        "<HeaderValue>application/octet-stream</HeaderValue>\n" +
        "</HttpHeader>\n" +
        "</AdditionalHttpHeaders>\n" +
        "<User></User>\n" +
        "<Password></Password>\n" +
        "<Template>___FILE_DATA___</Template>\n" +
        "</HttpParams>\n" +
        "</Http>\n";

    return
        "<IoScanAndSend>\n" +
        "<TxProfiles>\n" +
        txProfiles +
        "</TxProfiles>\n" +
        "<ScanTray>Auto</ScanTray>\n" +
        "<ColorMode>" + getColorMode() + "</ColorMode>\n" +
        "<!--  Resolution:Low Normal High 600 300 200 100 200x100 Auto  -->\n" +
        "<Resolution>" + _scanSettings.get(DPIEnum.getMappingKey()) + "</Resolution>\n" +
        "<!--  FileType:JPEG PDF TIFF  -->\n" +
        "<FileType>" + getFileType() + "</FileType>\n" +
        "<!--  DuplexScanEnable:true false  -->\n" +
        "<DuplexScanEnable>" + isDuplex() + "</DuplexScanEnable>\n" +
        "<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n" +
        "</IoScanAndSend>\n" +
        "<DisplayInfo>\n" +
        "<Script>\n" +
        "<![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<UiScreen>\n" +
        "<IoScreen>\n" +
        "<IoObject>\n" +
        "<Title>" + _scanLabel + "</Title>\n" +
        "<Message>" + _message + "</Message>\n" +
        "</IoObject>\n" +
        "</IoScreen>\n" +
        "</UiScreen>\n" +
        "]]>\n" +
        "</Script>\n" +
        "</DisplayInfo>\n";
  }

  /**
   * Maps the stored file type to the device's name, so a JPEG setting gives "JPEG". An
   * unrecognised or absent value falls back to PDF.
   */
  private String getFileType() {
    String type = _scanSettings.get(FileTypeEnum.getMappingKey());
    FileTypeEnum fileType = FileTypeEnum.getEnum(type);
    if (FileTypeEnum.TIFF.equals(fileType)) {
      return "TIFF";
    }
    if (FileTypeEnum.JPEG.equals(fileType)) {
      return "JPEG";
    }
    if (FileTypeEnum.PDF.equals(fileType)) {
      return "PDF";
    }
    return "PDF";   // Default
  }

  /**
   * Uses the same pattern for colour: black-and-white becomes "Mono" and grayscale becomes "Gray".
   * Any unmatched or absent value returns "Auto".
   */
  private String getColorMode() {
    String mode = _scanSettings.get(ColorModeEnum.getMappingKey());
    ColorModeEnum colorMode = ColorModeEnum.getEnum(mode);
    if (ColorModeEnum.BLACK_AND_WHITE.equals(colorMode)) {
      return "Mono";
    }
    if (ColorModeEnum.GRAYSCALE.equals(colorMode)) {
      return "Gray";
    }
    if (ColorModeEnum.COLOR.equals(colorMode)) {
      return "Color";
    }
    if (ColorModeEnum.AUTO.equals(colorMode)) {
      return "Auto";
    }
    return "Auto";   // Default
  }

  /**
   * Returns "true" only when the setting maps to ENABLED and "false" otherwise, matching the
   * true/false values that DuplexScanEnable accepts.
   */
  private String isDuplex() {
    String mode = _scanSettings.get(DuplexModeEnum.getMappingKey());
    DuplexModeEnum duplexMode = DuplexModeEnum.getEnum(mode);

    return String.valueOf(DuplexModeEnum.ENABLED.equals(duplexMode));
  }
}
