package biz.brarorex.pcng.ext.device.xerox.convauth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XeroxText {

    private static final Logger logger = LoggerFactory.getLogger(XeroxText.class);

    private final StringBuilder _sb;
    /**
     * Starts at 1 and grows with every bullet or quote marker for the life of the instance, so
     * each marker carries a distinct number. A bullet then a quote give "<1SpecChar,C_Bullet>" and
     * "<2SpecChar,C_DoubleQuote>".
     */
    private int _specialCharCount = 1;

    public XeroxText() {
        _sb = new StringBuilder();
    }

    public XeroxText(String s) {
        // Reserves ten chars beyond the input. Unlike append, this needs a non-null s.
        _sb = new StringBuilder(s.length() + 10);
        append(s);
    }

    // Takes strings from qDict and does appropriate substitutions for Xeroxes.
    // Special handling for Bullet and double-quote, are sub'd to allow
    // us to paste in a string with a bullet and a string with a double-quote into the
    // javascript
    public XeroxText append(String text_) {

        if (text_ == null) {
            return this;
        }

        // & must be replaced first, or the inserted "&gt;" would become "&amp;gt;". Newlines are
        // converted after escaping so the "<Br>" tag itself stays unescaped.
        String s = text_.
                // html character escaping. Note that &gt; and &lt; is needed substituted in instead of > and <
                // or else the Xerox parser might do the substitutions back for us!! - for & we only need &amp;
                replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;");

        // Handle newlines
        s = s.replace("\n", "<Br>");

        // Handle double-quotes
        if (s.contains("\"")) {
            // Multiple quotes? Keep trailing empty parts so trailing quotes are not lost.
            String[] parts = s.split("\"", -1);
            // With limit -1, a"  splits into ["a", ""], so a trailing quote still emits its
            // marker.
            for (int i = 0; i < parts.length; ++i) {
                String p = parts[i];
                if (i == 0) {
                    _sb.append(p);
                } else {
                    _sb.append(buildDoubleQuote()).append(p);
                }
            }
        } else {
            _sb.append(s);
        }

        return this;
    }

    /**
     * Appends a "bullet".
     * This is the format expected from the Xerox API.
     */
    public XeroxText appendBullet() {
        _sb.append(buildBullet());
        return this;
    }

    // Used by the "promptBullets" page to format a bulleted list
    // of two-character codes and their description. Note we force
    // an newline at the end since we're always going to want that
    // lately.
    public XeroxText appendBulletItem(String text) {
        // The space and bullet marker go in unescaped. The added newline becomes "<Br>" inside
        // append.
        _sb.append(" ").append(buildBullet());
        append(text + "\n");
        return this;
    }

    private String buildBullet() {
        return buildSpecialChar("C_Bullet");
    }

    private String buildDoubleQuote() {
        return buildSpecialChar("C_DoubleQuote");
    }

    private String buildSpecialChar(String code) {
        return "<" + (_specialCharCount++) + "SpecChar," + code + ">";
    }

    @Override
    public String toString() {
        String s = _sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Text len: {}", s.length());
        }
        return s;
    }
}
