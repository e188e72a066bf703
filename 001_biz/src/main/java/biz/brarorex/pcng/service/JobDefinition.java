/*
 * Describes a scan job through read-only getters: who submitted it and in what locale, the device
 * and scan action that produced it, the tasks to run, its fields and settings, and its size,
 * source path and destination file name. It extends Serializable, so job definitions can be
 * serialized. getSourcePath is the one getter marked as possibly returning null.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.service.scan.ProviderJobSettings;

import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface JobDefinition extends Serializable {
    String getJobId();

    Set<ScanJobManager.TaskDefinition> getTasksToExecute();

    Map<String, String> getPathAndContentTypeSources();

    String getUserName();

    long getDeviceId();

    String getDeviceName();

    String getDeviceLocation();

    Date getCreatedDate();

    Locale getUserLocale();

    Set<ScanJobField> getJobFields();

    String getScanActionLabel();

    long getScanActionId();

    String getAccountName();

    ScanJobSettings<String> getJobSettings();

    ProviderJobSettings getProviderJobSettings();

    @Nullable
    String getSourcePath();

    int getJobSize();

    String getDestinationFileName();
}
