/*
 * Scan job with an integer id that also carries the device token and the WSD document format
 * chosen for it, and reports a page count that includes pages from earlier jobs.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.device.web.scan.ScanJob;
import com.papercut.server.lang.scan.FileTypeEnum;

public class ToshibaScanJob extends ScanJob<Integer> {
  private static final long serialVersionUID = -7215567639912042261L;

  private final String token;

  private final WsdDocumentFormat wsdDocumentFormat;

  /**
   * Pages scanned before this job began; zero unless set, in which case the total equals the
   * inherited count.
   */
  private int pagesCompletedInPreviousJobs;

  public ToshibaScanJob(final int id, final String token, final long deviceId, final String username,
      final ScanInputSource inputSource,
      final FileTypeEnum fileType, final String serverJobId, final WsdDocumentFormat wsdDocumentFormat) {
    super(deviceId, id, username, serverJobId, inputSource, fileType);
    this.token = token;
    this.wsdDocumentFormat = wsdDocumentFormat;
  }

  public String getToken() {
    return token;
  }

  public int getPagesCompleted() {
    // Sum of the inherited pagesCompleted and the earlier jobs' pages; for example, 2 pages
    // scanned now plus 3 from before gives 5.
    return pagesCompleted + pagesCompletedInPreviousJobs;
  }

  public WsdDocumentFormat getWsdDocumentFormat() {
    return wsdDocumentFormat;
  }

  public void setPagesCompletedInPreviousJobs(final int pagesCompletedInPreviousJobs) {
    this.pagesCompletedInPreviousJobs = pagesCompletedInPreviousJobs;
  }

  @Override
  public String toString() {
    return "ToshibaScanJob{deviceId=" + deviceId + ", id=" + id + ", token=" + token
        + ", username=" + username + ", serverJobId=" + serverJobId
        + ", inputSource=" + inputSource + ", fileType=" + fileType
        + ", wsdDocumentFormat=" + wsdDocumentFormat + "}";
  }
}
