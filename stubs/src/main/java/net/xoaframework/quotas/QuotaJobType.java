// Stand-in for the device platform's net.xoaframework.quotas.QuotaJobType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.quotas;

public class QuotaJobType {
    public static final QuotaJobType QJT_COPY = new QuotaJobType("QJT_COPY");
    public static final QuotaJobType QJT_PRINT = new QuotaJobType("QJT_PRINT");
    public static final QuotaJobType QJT_BOX_TO_PRINT = new QuotaJobType("QJT_BOX_TO_PRINT");
    public static final QuotaJobType QJT_USB_DIRECT_PRINTING = new QuotaJobType("QJT_USB_DIRECT_PRINTING");
    public static final QuotaJobType QJT_FAX_IMAGE_SEND = new QuotaJobType("QJT_FAX_IMAGE_SEND");
    public static final QuotaJobType QJT_SEND_EMAIL = new QuotaJobType("QJT_SEND_EMAIL");
    public static final QuotaJobType QJT_SEND_FTP = new QuotaJobType("QJT_SEND_FTP");
    public static final QuotaJobType QJT_SEND_SMB = new QuotaJobType("QJT_SEND_SMB");
    public static final QuotaJobType QJT_SEND_USB = new QuotaJobType("QJT_SEND_USB");
    public static final QuotaJobType QJT_SEND_WEBDEV = new QuotaJobType("QJT_SEND_WEBDEV");
    public static final QuotaJobType QJT_SEND_MULTIDESTINATION = new QuotaJobType("QJT_SEND_MULTIDESTINATION");

    private final String name;

    private QuotaJobType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
