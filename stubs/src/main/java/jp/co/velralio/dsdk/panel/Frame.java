// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Frame, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

/** The root window of the operation panel, sized to the display. */
public class Frame extends Window {
    public Frame() { setBounds(0, 0, PanelMode.getDisplayWidth(), PanelMode.getDisplayHeight()); }
}
