package biz.brarorex.pcng.ext.device.brother;

import java.nio.charset.StandardCharsets;

/**
 * Escaping used when building the XML screens sent to the device.
 */
final class Helper {

  private Helper() {
  }

  /**
   * Escapes the markup characters &amp;, &lt;, &gt;, &quot; and &#39; so the text can stand in
   * element content or an attribute value. A null text gives an empty string.
   */
  static String escapeHtml(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&' -> sb.append("&amp;");
        case '<' -> sb.append("&lt;");
        case '>' -> sb.append("&gt;");
        case '"' -> sb.append("&quot;");
        case '\'' -> sb.append("&#39;");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * For link addresses: percent-encodes (as UTF-8) the characters that may not stand in a URL
   * (spaces, controls, non-ASCII, quotes, angle brackets and the like) while keeping the URL's own
   * delimiters such as / ? &amp; =, then escapes the result for markup.
   */
  static String escapeHtmlAndUrl(String url) {
    if (url == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(url.length() + 16);
    for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xff;
      if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
        sb.append((char) c);
      } else {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
    }
    return escapeHtml(sb.toString());
  }
}
