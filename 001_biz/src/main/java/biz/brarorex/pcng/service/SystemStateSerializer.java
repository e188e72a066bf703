/*
 * Declares saving and restoring of the whole system state, with no arguments.
 */
package biz.brarorex.pcng.service;

public interface SystemStateSerializer {
    public void saveSystemState();

    public void restoreSystemState();
}
