/*
 * Identifies a print provider server by one string built from its name and remote address, and
 * serves as a value object whose equality and hash depend only on that string.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ServerUID;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Generate proper Server UID by combining the server name and remote address.
 */
public class PrintProviderServerUID implements ServerUID {

    private final String uid;

    private PrintProviderServerUID(final String uid) {
        this.uid = uid;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return uid;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final PrintProviderServerUID rhs = (PrintProviderServerUID)o;
        // Two UIDs match only when both the normalized name and the trimmed address match.
        return uid.equals(rhs.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    public static ServerUID create(@Nullable String serverName, @Nullable final String serverRemoteAddress) {
        // The name is trimmed and lowercased but the address only trimmed, with null becoming
        // empty; for example (" PrintSrv ", null) gives "printsrv|".
        serverName = StringUtils.lowerCase(StringUtils.trimToEmpty(serverName));
        final String sra = StringUtils.trimToEmpty(serverRemoteAddress);
        return new PrintProviderServerUID(serverName + '|' + sra);
    }
}
