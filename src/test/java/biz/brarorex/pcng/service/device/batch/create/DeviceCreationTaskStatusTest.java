package biz.brarorex.pcng.service.device.batch.create;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The status a batch device creation reports for one device. */
class DeviceCreationTaskStatusTest {

    @Test
    void failureWithoutMessageIsReportedAsError() {
        AbstractSingleDeviceCreationTask task = new AbstractSingleDeviceCreationTask(
                null, "copier-1", "10.0.0.5", "admin", "secret", null, false) {
            @Override
            protected void create() {
                throw new NullPointerException();
            }
        };

        task.run();

        assertFalse(task.isCompletedSuccessfully());
        assertTrue(task.getStatus().startsWith("ERROR: "), task.getStatus());
    }
}
