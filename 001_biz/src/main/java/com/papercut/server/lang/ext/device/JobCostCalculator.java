package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.ext.device.release.Cost;
import com.papercut.server.lang.ext.device.release.PrintSettings;

/**
 * Calculates the cost of a held print job for a user at a device, with the print settings the user chose.
 */
public interface JobCostCalculator {

    Cost calculateHeldJobCost(long deviceId, String username, String heldEventId, PrintSettings settings);
}
