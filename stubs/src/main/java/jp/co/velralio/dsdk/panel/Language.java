// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Language, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Language {
    public static final Language auto = new Language();
    public static final Language ja = new Language();
}
