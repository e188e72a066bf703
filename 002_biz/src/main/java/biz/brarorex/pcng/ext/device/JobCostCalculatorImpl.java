/*
 * Registers a Spring service implementing the held-job cost calculator. Its only method rejects
 * every call with UnsupportedOperationException, whatever device, user, event or print settings
 * are passed in.
 */
package biz.brarorex.pcng.ext.device;

import com.papercut.server.lang.ext.device.JobCostCalculator;
import com.papercut.server.lang.ext.device.release.Cost;
import com.papercut.server.lang.ext.device.release.PrintSettings;

import org.springframework.stereotype.Service;

@Service
public class JobCostCalculatorImpl implements JobCostCalculator {

    @Override
    public Cost calculateHeldJobCost(long deviceId, String username, String heldEventId, PrintSettings settings) {
        throw new UnsupportedOperationException();
    }
}
