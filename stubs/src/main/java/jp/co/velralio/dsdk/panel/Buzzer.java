// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Buzzer, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Buzzer {
    public static final Buzzer Beep = new Buzzer();
    public static final Buzzer WARNING_OPEN = new Buzzer();
    public static final Buzzer KEY_ACCEPT = new Buzzer();
    public Buzzer(jp.co.velralio.dsdk.panel.Window p0, jp.co.velralio.dsdk.panel.Buzzer p1) {}
    public Buzzer() {}
    public void play() {}
}
