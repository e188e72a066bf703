// Stand-in for the device platform's jp.co.velralio.dsdk.system.LockMachineState, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.system;

public class LockMachineState {
    public static Object getInstance() { return null; }
    public void lockIntShift(java.lang.String p0) {}
    public void lockPanelOff(java.lang.String p0) {}
    public void lockPanelRelease(java.lang.String p0) {}
    public void lockPowerOff(java.lang.String p0) {}
    public void unlockIntShift(java.lang.String p0) {}
    public void unlockPanelOff(java.lang.String p0) {}
    public void unlockPanelRelease(java.lang.String p0) {}
    public void unlockPowerOff(java.lang.String p0) {}
}
