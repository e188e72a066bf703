/*
 * Scan-job initialisation event that also carries an optional token, which may be null when built
 * and is returned wrapped in an Optional, so callers get an empty Optional rather than null.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan.event;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanJobInitialisedEvent;

import java.util.Optional;

import javax.annotation.Nullable;

public class TokenizedScanJobInitialisedEvent<T extends CommonScanJob> extends ScanJobInitialisedEvent<T> {

    private String token;

    public TokenizedScanJobInitialisedEvent(T job, String jobId, @Nullable String token) {
        super(job, jobId);
        this.token = token;
    }

    public Optional<String> getToken() {
        return Optional.ofNullable(token);
    }
}
