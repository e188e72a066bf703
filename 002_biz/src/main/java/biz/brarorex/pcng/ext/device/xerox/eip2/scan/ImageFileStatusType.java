/*
 * File statuses a device reports for a poll. GetScannedImagesExecution parses them by exact
 * constant name.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

public enum ImageFileStatusType
{
	NoReadyImages, NoMoreImagesForJob, FileReturned;
}
