/*
 * Holds a device's reported state (running, in use, status, warning and error text, last update
 * time, licence and deployment state) and turns it into localized display text. Package-private
 * setters update the state and trim description text to empty. getShortDisplayString picks one
 * message key in a fixed order of precedence: not licensed, waiting for deployment status, staged,
 * started, then stopped. getDisplayStringWithDetails appends the detail text to that key's text.
 * Activity is judged only by the update time, so code that refreshes the status must also call
 * setStatusUpdateTime, or a running device reads as inactive six minutes after the last stamp.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.ext.device.DeviceStatus;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;

import java.io.Serializable;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Basic device status information.
 *
 */
@SuppressWarnings("PMD.CyclomaticComplexity") // This is simple logic to calculate the device's actual status.
public class ExtDeviceStatus implements DeviceStatus, Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Window after the last status update during which a started device counts as active: 1000 *
     * 60 * 6 = 360000 ms.
     */
    private static final long INACTIVE_TIME_MILLIS = 1000 * 60 * 6 /* 6 minutes */;

    private boolean _started;
    private boolean _inUse;
    private String _statusDescription;
    private String _warningDescription;
    private String _errorDescription;
    private long _statusUpdateTime;
    private boolean _isRemoteLogging;
    private boolean _notLicensed;
    /**
     * Starts as empty rather than null, unlike the deployment and upgrade status, which stay null
     * until set.
     */
    private String _networkCardReaderStatus = "";
    private DeviceDeploymentStatus _deploymentStatus;
    private ExtDeviceUpgradeStatus _upgradeStatus;

    @VisibleForTesting
    public ExtDeviceStatus(final boolean started, final boolean inUse, final String statusDescription,
                           final String warningDescription, final String errorDescription, final long statusUpdateTime)
    {
        _started = started;
        _inUse = inUse;
        _statusDescription = statusDescription;
        _warningDescription = warningDescription;
        _errorDescription = errorDescription;
        _statusUpdateTime = statusUpdateTime;
    }

    /**
     * Because _started is false, isActive returns false here whatever the time stamp is.
     */
    public ExtDeviceStatus()
    {
        _started = Boolean.FALSE;
        _inUse = Boolean.FALSE;
        _statusDescription = StringUtils.EMPTY;
        _warningDescription = StringUtils.EMPTY;
        // Null here, but setErrorDescription stores an empty string; both mean "no error" because
        // every check uses isNotBlank.
        _errorDescription = null;

        _statusUpdateTime = System.currentTimeMillis();
    }

    /**
     * Restamps the update time but leaves the started, in-use, licence and deployment state as
     * they were.
     */
    public void resetStatusAndErrorInfo()
    {
        _statusDescription = StringUtils.EMPTY;
        _statusUpdateTime = System.currentTimeMillis();
        _warningDescription = StringUtils.EMPTY;
        _errorDescription = null;
    }

    public boolean isActive()
    {
        // The comparison is strict: after an update at time T the device is active only while now
        // < T + 360000, so at exactly six minutes it is already inactive.
        return _started && _statusUpdateTime > (System.currentTimeMillis() - INACTIVE_TIME_MILLIS);
    }

    public boolean hasDetailedStatus()
    {
        // A missing licence counts as detail even when all three texts are blank.
        return StringUtils.isNotBlank(_statusDescription)
               || StringUtils.isNotBlank(_warningDescription)
               || StringUtils.isNotBlank(_errorDescription)
               || _notLicensed;
    }

    public String getShortDisplayString(final Locale l)
    {
        final String key;

        // Read only in the started and stopped branches; the staged branch looks at the deployment
        // status's own error instead.
        boolean hasError = StringUtils.isNotBlank(_errorDescription);

        // The order of these branches sets precedence, so a device that is both unlicensed and
        // staged shows as not licensed.
        if (_notLicensed) {

            key = "device-state-not-licensed";
        } else if (isWaitingForDeploymentStatus()) {

            key = "device-state-waiting-for-status";
        } else if (isStaged()) {

            // show device staged rather than started or stopped. Still show errors it has
            if (getDeploymentStatus().getError() == null) {
                key = "device-state-staged";
            } else {
                key = "device-state-staged-with-error";
            }
        } else if (_started) {

            if (!hasError) {

                // A started device with no error whose last update is older than six minutes shows
                // as inactive, even when it is in use.
                if (isActive()) {

                    if (!_inUse) {

                        key = "device-state-started";
                    } else {

                        key = "device-state-started-in-use";
                    }
                } else {

                    key = "device-state-inactive";
                }
            } else {

                key = "device-state-started-with-error";
            }
        } else {

            if (!hasError) {

                key = "device-state-stopped";
            } else {

                key = "device-state-stopped-with-error";
            }
        }

        // Looks up the chosen key for the runtime class and locale, passing no message arguments.
        return Messages.getString(getClass(), l, key, new String[0]);
    }

    private boolean isWaitingForDeploymentStatus()
    {
        return _deploymentStatus != null && _deploymentStatus.isWaitingForStatus();
    }

    public String getDisplayStringWithDetails(final Locale l)
    {
        return getDisplayStringWithDetails(l, " - ");
    }

    public String getDisplayStringWithDetails(final Locale l, final String sectionSeparator)
    {
        // Example: a started device with status "Printing", error "Jam" and separator " | " gives
        // "<started-with-error text> - Printing | Error: Jam".
        final StringBuilder sb = new StringBuilder(getShortDisplayString(l));

        if (_started && StringUtils.isNotBlank(_statusDescription)) {
            // This separator is always " - ", so a custom sectionSeparator only affects the error
            // and licence sections.
            sb.append(" - ").append(_statusDescription);
        }
        if (StringUtils.isNotBlank(_errorDescription)) {
            sb.append(sectionSeparator).append("Error: ").append(_errorDescription);
        }
        // Same condition that getNotLicensedDescription tests, so the appended text is never empty
        // here.
        if (!_started && _notLicensed) {
            sb.append(sectionSeparator).append(getNotLicensedDescription(l));
        }

        return sb.toString();
    }

    /**
     * Returns empty for a started device even when it is unlicensed.
     */
    public final String getNotLicensedDescription(final Locale l)
    {
        if (!_started && _notLicensed) {
            return Messages.getString(getClass(), l, "device-not-started-license-exceeded", new String[0]);
        }

        return StringUtils.EMPTY;
    }

    public final boolean isInUse()
    {
        return _inUse;
    }

    public boolean isStaged()
    {
        // A null deployment status means the device is not staged.
        if (getDeploymentStatus() == null) {
            return false;
        } else {
            return getDeploymentStatus().isStaged();
        }
    }

    @Nullable
    @Override
    public DeviceDeploymentStatus getDeploymentStatus()
    {
        return _deploymentStatus;
    }

    public final boolean isStarted()
    {
        return _started;
    }

    public String getErrorDescription()
    {
        return _errorDescription;
    }

    public String getWarningDescription()
    {
        return _warningDescription;
    }

    public String getStatusDescription()
    {
        return _statusDescription;
    }

    public final long getStatusUpdateTime()
    {
        return _statusUpdateTime;
    }

    @Override
    public String toString()
    {
        // Leaves out the upgrade, licence, update-time, card-reader and remote-logging fields.
        return ObjectUtils.createToStringBuilder(this).append("started", _started)
            .append("deploymentStatus", _deploymentStatus)
            .append("inUse", _inUse)
            .append("statusDesc", _statusDescription)
            .append("warningDesc", _warningDescription)
            .append("errorDesc", _errorDescription)
            .toString();
    }

    final void setStarted(final boolean started)
    {
        _started = started;
    }

    public void setDeploymentStatus(final DeviceDeploymentStatus deploymentStatus)
    {
        _deploymentStatus = deploymentStatus;
    }

    /**
     * Null until an upgrade of the device to another type has been started.
     */
    @Nullable
    public ExtDeviceUpgradeStatus getUpgradeStatus()
    {
        return _upgradeStatus;
    }

    public void setUpgradeStatus(@Nullable final ExtDeviceUpgradeStatus upgradeStatus)
    {
        _upgradeStatus = upgradeStatus;
    }

    final void setInUse(final boolean inUse)
    {
        _inUse = inUse;
    }

    final void setStatusDescription(@Nullable final String statusDescription)
    {
        // Null becomes an empty string, so once this setter has run the getter never returns null.
        _statusDescription = StringUtils.trimToEmpty(statusDescription);
    }

    final void setWarningDescription(@Nullable final String warningDescription)
    {
        _warningDescription = StringUtils.trimToEmpty(warningDescription);
    }

    final void setErrorDescription(@Nullable final String errorDescription)
    {
        _errorDescription = StringUtils.trimToEmpty(errorDescription);
    }

    final void setStatusUpdateTime(final long statusUpdateTime)
    {
        _statusUpdateTime = statusUpdateTime;
    }

    /**
     * False when the device was found to have no license available.
     */
    public boolean isLicensed()
    {
        return !_notLicensed;
    }

    final void setNotLicensed(final boolean notLicensed)
    {
        _notLicensed = notLicensed;
    }

    public String getNetworkCardReaderStatus()
    {
        return _networkCardReaderStatus;
    }

    final void setNetworkCardReaderStatus(final String networkCardReaderStatus)
    {
        // Stored as given, with no trimming and no null conversion, unlike the description
        // setters.
        _networkCardReaderStatus = networkCardReaderStatus;
    }

    public boolean isRemoteLogging()
    {
        return _isRemoteLogging;
    }

    public void setRemoteLogging(final boolean isRemoteLogging)
    {
        _isRemoteLogging = isRemoteLogging;
    }
}
