/*
 * An initialisation event for a scan job that carries an optional token next to the job id. The
 * token may be null when the event is built, and it is read back as an Optional.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan.event;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanJobInitialisedEvent;

import java.util.Optional;

import javax.annotation.Nullable;

public class TokenizedScanJobInitialisedEvent<T extends CommonScanJob<?>> extends ScanJobInitialisedEvent<T> {

    private static final long serialVersionUID = -5698667197969096379L;

    private final String token;

    public TokenizedScanJobInitialisedEvent(final T job, final String jobId, @Nullable final String token) {
        super(job, jobId);
        this.token = token;
    }

    public Optional<String> getToken() {
        return Optional.ofNullable(this.token);
    }
}
