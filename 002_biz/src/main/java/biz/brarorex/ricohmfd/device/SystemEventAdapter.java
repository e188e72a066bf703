package biz.brarorex.ricohmfd.device;

import java.util.Locale;

import jp.co.velralio.dsdk.core.manager.SystemEventListener;

/**
 * Empty implementation of {@link SystemEventListener}: the panel may always be taken or released
 * and locale changes are ignored. Callers override only the events they care about.
 */
public class SystemEventAdapter implements SystemEventListener {
    public boolean askPanelOwner() {
        return true;
    }

    public boolean askPanelRelease() {
        return true;
    }

    public void changeLocale(Locale locale) {
    }
}
