/*
 * Reads a Web Print job's status file from a temporary hot folder. It checks that a file holding
 * only the end line moves the job to Converted.
 */
package biz.brarorex.pcng.service.impl.webprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.domain.webprint.WebPrintJobData;

/** Reading a Web Print job's status file from the hot folder. */
class WebPrintServerJobStatusFileHelperTest {

    @TempDir
    Path hotFolder;

    @Test
    void statusFileWithOnlyTheEndLineCompletesTheConversion() throws Exception {
        // The job id "job1" matches the status file's name, job1.status.
        WebPrintJobData job = new WebPrintJobData("job1", "alice", "pc1", "127.0.0.1", "srv1", "p1", 1, 1,
                "report.docx", true, 1);
        // The file holds only the end marker and no progress lines before it.
        Files.writeString(hotFolder.resolve("job1.status"), "#END\n");

        new WebPrintServerJobStatusFileHelper().updateStatusFromFile(hotFolder.toFile(), job);

        assertEquals(WebPrintJobData.WebPrintJobStatus.Converted, job.getStatus());
    }
}
