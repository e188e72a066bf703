package biz.brarorex.pcng.web;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * State of the user's Web Print wizard, handed from step to step: the chosen printer, the chosen
 * account and the account charged, the upload and the number of copies.
 */
public class UserWebPrintData implements Serializable {

    private static final long serialVersionUID = 1L;

    @Nullable
    private String serverName;
    @Nullable
    private String printerName;
    @Nullable
    private Long associatedAccountId;
    private long accountToChargeId;
    @Nullable
    private String uploadUID;
    private int copies = 1;

    @Nullable
    public String getServerName() {
        return serverName;
    }

    public void setServerName(@Nullable String serverName) {
        this.serverName = serverName;
    }

    @Nullable
    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(@Nullable String printerName) {
        this.printerName = printerName;
    }

    /**
     * @return the id of the account the user chose, or null before the account step
     */
    @Nullable
    public Long getAssociatedAccountId() {
        return associatedAccountId;
    }

    public void setAssociatedAccountId(@Nullable Long associatedAccountId) {
        this.associatedAccountId = associatedAccountId;
    }

    /**
     * @return the id of the account to charge (it differs from the chosen account when charging is
     *         automatic)
     */
    public long getAccountToCharge() {
        return accountToChargeId;
    }

    public void setAccountToChargeId(long accountToChargeId) {
        this.accountToChargeId = accountToChargeId;
    }

    @Nullable
    public String getUploadUID() {
        return uploadUID;
    }

    public void setUploadUID(@Nullable String uploadUID) {
        this.uploadUID = uploadUID;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    @Override
    public String toString() {
        return "UserWebPrintData[server=" + serverName + ", printer=" + printerName + ", associatedAccountId="
                + associatedAccountId + ", accountToChargeId=" + accountToChargeId + ", uploadUID=" + uploadUID
                + ", copies=" + copies + "]";
    }
}
