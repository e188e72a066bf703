// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type PreferenceType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class PreferenceType
{
    private String panelLanguage;

    public PreferenceType()
    {
    }

    public void setPanelLanguage(String value)
    {
        this.panelLanguage = value;
    }
}
