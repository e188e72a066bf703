package biz.brarorex.pcng.ext.device.toshiba;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToshibaPermissions {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaPermissions.class);

    // Device Admin
    private static final String DEV_SETTING = "DeviceSetting";
    private static final String USER_DEPT = "UserDepartmentManagement";
    private static final String JOB_OP = "JobOperation";
    private static final String LOG_READ = "LogRead";
    private static final String LOG_EXPORT = "LogExport";
    private static final String ACC_DIAG = "AccessDiagonosticMode";
    private static final String DEV_REM_MAINT = "DeviceRemoteMaintenance";
    private static final String ADDRESS_BOOK_REMOTE_ACCESS = "AddressBookRemoteAccess";


    // Print Only permissions
    private static final String PRINT_JOB = "PrintJob"; // Print
    private static final String INTERNET_FAX_TRANS = "InternetFaxTransmission";
    private static final String FAX_TRANS = "FaxTransmission";

    // Only needed on the Colour Print Only Account
    public static final String COLOR_PRINT = "ColorPrint";

    // MDS
    public static final String EWB_ACCESS = "EWBAccess";

    public static final String COPY_JOB = "CopyJob"; // Copy

    // Privileged (MDS User Account)
    private static final String PRINT_MGMT = "PrintManagement"; // Print

    private static final String REMOTE_SCAN = "RemoteScan"; // Scan
    private static final String FAX_RECEIVED_PRINT = "FaxReceivedPrint";

    private static final String STORE_LOCAL = "StoreToLocalStorage"; // local storage
    private static final String STORE_USB = "StoreToUSBDevice"; // Store to USB
    private static final String SEND_EMAIL = "SendEmail"; // email out
    private static final String STORE_REMOTE = "StoreToRemoteServer";
    private static final String SCAN_PUSH = "WSScanPush"; // push scans
    private static final String E_FILING_ACCESS = "eFilingAccess";

    private static final String USB_DIRECT_PRINT = "USBDirectPrint";

    // MDS permissions not associated with the device access permissions
    public static final Set<String> MDS_USER_PERMISSIONS_WITHOUT_DEVICE_ACCESS = Collections.singleton(EWB_ACCESS);

    // Print Only with a B&W device
    public static final Set<String> PRINT_ONLY_PERMS_BW_ONLY_V2 = ImmutableSet.of(PRINT_JOB, INTERNET_FAX_TRANS, FAX_TRANS);

    // Print only with a Colour device
    public static final Set<String> PRINT_ONLY_PERMS_COLOUR_V2 = ImmutableSet.of(PRINT_JOB, INTERNET_FAX_TRANS, FAX_TRANS, COLOR_PRINT);

    private static final Set<String> MDS_USER_PERMISSIONS =
            ImmutableSet.<String>builder()
                    .add(PRINT_JOB)
                    .add(INTERNET_FAX_TRANS)
                    .add(FAX_TRANS)
                    .add(EWB_ACCESS)
                    .add(COPY_JOB)
                    .add(PRINT_MGMT)
                    .add(REMOTE_SCAN)
                    .add(FAX_RECEIVED_PRINT)
                    .add(STORE_LOCAL)
                    .add(STORE_USB)
                    .add(SEND_EMAIL)
                    .add(STORE_REMOTE)
                    .add(SCAN_PUSH)
                    .add(E_FILING_ACCESS)
                    .add(USB_DIRECT_PRINT)
                    .add(COLOR_PRINT)
                    .build();

    private static final Set<String> NOGO_PERMS =
            ImmutableSet.<String>builder()
                    .add(DEV_SETTING)
                    .add(USER_DEPT)
                    .add(JOB_OP)
                    .add(LOG_READ)
                    .add(ACC_DIAG)
                    .add(LOG_EXPORT)
                    .add(DEV_REM_MAINT) // For MDS Admin usage only
                    .add(ADDRESS_BOOK_REMOTE_ACCESS) // For MDS Admin usage only
                    .build();

    // Permissions that are removed from the MDS admin account
    private static final Set<String> NON_MDS_ADMIN_PERMS =
            ImmutableSet.<String>builder()
                    .add(DEV_REM_MAINT)
                    .add(ADDRESS_BOOK_REMOTE_ACCESS)
                    .add(ACC_DIAG)
                    .build();

    // Permissions returned from the device, excluding those removed for this account type
    private final Set<String> permissions;

    public ToshibaPermissions(final Set<String> permissions, boolean isMDSAdminUser) {
        this.permissions = new HashSet<>(permissions);
        if (isMDSAdminUser) {
            // Ensure all NON_MDS_ADMIN_PERMS are removed
            this.permissions.removeAll(NON_MDS_ADMIN_PERMS);
        } else {
            // Ensure all NOGO_PERMS are removed
            this.permissions.removeAll(NOGO_PERMS);
        }
    }

    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }

    /**
     * Checks whether all permissions are ones we know about. If not, log
     * a debug message to say which ones aren't recognised.
     */
    public void logSanityTestPermissions(final String hostName) {
        logger.debug("The device {} reports all these permissions minus non-relevant ones = {}", hostName, permissions);
        logger.debug("We know about the following permissions = {}", MDS_USER_PERMISSIONS);

        final Set<String> extraPermsOnDevice = new HashSet<>(permissions);
        extraPermsOnDevice.removeAll(MDS_USER_PERMISSIONS);
        final Set<String> missingPermsOnDevice = new HashSet<>(MDS_USER_PERMISSIONS);
        missingPermsOnDevice.removeAll(permissions);

        if (!extraPermsOnDevice.isEmpty()) {
            logger.debug("The device {} is reporting the following extra permissions that we don't know about: {}", hostName, extraPermsOnDevice);
        }
        if (!missingPermsOnDevice.isEmpty()) {
            logger.debug("The device {} seems to be missing the following permissions: {} (note: not having color is expected on a B&W device)", hostName, missingPermsOnDevice);
        }
    }

    /**
     * Return whether the permissions contain the given permission string.
     */
    public boolean contains(String permission) {
        return permissions.contains(permission);
    }

    /**
     * Remove the given permission from the ToshibaPermissions.
     */
    public void remove(String permission) {
        permissions.remove(permission);
    }

    public void add(String permission) {
        permissions.add(permission);
    }

    /**
     * Return whether this equals another Toshiba Permissions.
     */
    public boolean equals(ToshibaPermissions permissions) {
        return permissions.getPermissions().equals(getPermissions());
    }

    @Override
    public String toString() {
        return permissions.toString();
    }
}
