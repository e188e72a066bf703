// Stand-in for the device platform's jp.co.velralio.dsdk.core.manager.SystemEventListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.core.manager;

import java.util.Locale;

public interface SystemEventListener {
    boolean askPanelOwner();

    boolean askPanelRelease();

    void changeLocale(Locale locale);
}
