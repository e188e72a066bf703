// Stand-in for the device platform's net.xoaframework.quotas.QuotaJobType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.quotas;

public class QuotaJobType {
    public static final QuotaJobType QJT_COPY = new QuotaJobType();
    public static final QuotaJobType QJT_USB_DIRECT_PRINTING = new QuotaJobType();
    public static final QuotaJobType QJT_BOX_TO_PRINT = new QuotaJobType();
    public static final QuotaJobType QJT_PRINT = new QuotaJobType();
    public static final QuotaJobType QJT_SEND_EMAIL = new QuotaJobType();
    public static final QuotaJobType QJT_SEND_FTP = new QuotaJobType();
    public static final QuotaJobType QJT_SEND_MULTIDESTINATION = new QuotaJobType();
    public static final QuotaJobType QJT_SEND_SMB = new QuotaJobType();
    public static final QuotaJobType QJT_SEND_USB = new QuotaJobType();
    public static final QuotaJobType QJT_SEND_WEBDEV = new QuotaJobType();
    public static final QuotaJobType QJT_FAX_IMAGE_SEND = new QuotaJobType();
}
