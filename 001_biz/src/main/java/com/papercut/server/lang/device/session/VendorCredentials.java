package com.papercut.server.lang.device.session;

/**
 * The vendor id and key an embedded application begins a session with.
 */
public class VendorCredentials {

    private String vendorId;
    private String vendorKey;

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    @Override
    public String toString() {
        // The key is left out.
        return "VendorCredentials[vendorId=" + vendorId + "]";
    }
}
