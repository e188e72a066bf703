// Stand-in for the device platform's hp.laserjet.localization.LanguageInfo, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.localization;

import java.util.Locale;

public class LanguageInfo {
    private static final LanguageInfo instance = new LanguageInfo();

    public static LanguageInfo getInstance() {
        return instance;
    }

    public int getPrinterLanguageID() {
        return 0;
    }

    public LanguageAttribute getLanguageAttribute(int languageId) {
        return new LanguageAttribute(Locale.getDefault().getLanguage());
    }
}
