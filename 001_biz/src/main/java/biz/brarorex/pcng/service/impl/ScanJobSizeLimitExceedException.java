/*
 * Signals that a scan job exceeds the allowed size, carrying the job id and both byte counts as
 * fields while the message shows the sizes in readable units.
 */
package biz.brarorex.pcng.service.impl;

import com.papercut.server.lang.service.ServiceException;

import org.apache.commons.io.FileUtils;

public class ScanJobSizeLimitExceedException extends ServiceException {
  private static final long serialVersionUID = -3483193283699750671L;
  private final String id;
  private final long sizeBytes;
  private final long maxSizeBytes;

  public ScanJobSizeLimitExceedException(String id, long sizeBytes, long maxSizeBytes) {
    // byteCountToDisplaySize rounds down to a whole unit, so 1,500,000 bytes shows as 1 MB.
    super("Scan job Id: " + id
        + " size: " + FileUtils.byteCountToDisplaySize(sizeBytes)
        + ", allowed: " + FileUtils.byteCountToDisplaySize(maxSizeBytes));
    this.id = id;
    this.sizeBytes = sizeBytes;
    this.maxSizeBytes = maxSizeBytes;
  }

  public String getId() {
    return id;
  }

  public long getSizeBytes() {
    return sizeBytes;
  }

  public long getMaxSizeBytes() {
    return maxSizeBytes;
  }
}
