/*
 * Defines how a caller runs one device creation and reads its name, host, status and progress.
 */
package biz.brarorex.pcng.service.device.batch.create;

interface SingleDeviceCreationTask {

  void run();

  String getStatus();

  String getDeviceName();

  String getDeviceHostnameOrIp();

  boolean isComplete();

  boolean isRunning();

  boolean isCompletedSuccessfully();
}
