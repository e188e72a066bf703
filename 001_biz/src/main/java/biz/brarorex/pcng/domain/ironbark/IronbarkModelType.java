/*
 * Marker types for Jackson views: serialising with PrintJob writes PrintView and ScanFaxCopyView
 * fields, while ScanJob, FaxJob and CopyJob write ScanFaxCopyView and DeviceSpecificView fields.
 */
package biz.brarorex.pcng.domain.ironbark;

/**
 * Used for @JsonView annotations.
 */
public class IronbarkModelType {
  interface PrintView {}

  interface ScanFaxCopyView {}

  interface DeviceSpecificView {}

  public static class PrintJob extends BaseJob implements PrintView {}

  public static class BaseJob implements ScanFaxCopyView {}

  public static class ScanJob extends BaseJob implements DeviceSpecificView {}

  public static class FaxJob extends BaseJob implements DeviceSpecificView {}

  public static class CopyJob extends BaseJob implements DeviceSpecificView {}
}
