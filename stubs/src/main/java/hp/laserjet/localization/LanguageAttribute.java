// Stand-in for the device platform's hp.laserjet.localization.LanguageAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.localization;

public class LanguageAttribute {
    private final String isoLanguageCode;

    public LanguageAttribute(String isoLanguageCode) {
        this.isoLanguageCode = isoLanguageCode;
    }

    public String getISOLanguageCode() {
        return isoLanguageCode;
    }
}
