// Stand-in for the device platform's jp.co.velralio.dsdk.system.LockMachineState, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.system;

public class LockMachineState {
    private static final LockMachineState INSTANCE = new LockMachineState();

    public static LockMachineState getInstance() { return INSTANCE; }
    public void lockIntShift(java.lang.String p0) {}
    public void lockPanelOff(java.lang.String p0) {}
    public void lockPanelRelease(java.lang.String p0) {}
    public void lockPowerOff(java.lang.String p0) {}
    public void unlockIntShift(java.lang.String p0) {}
    public boolean unlockPanelOff(java.lang.String p0) { return true; }
    public void unlockPanelRelease(java.lang.String p0) {}
    public boolean unlockPowerOff(java.lang.String p0) { return true; }
}
