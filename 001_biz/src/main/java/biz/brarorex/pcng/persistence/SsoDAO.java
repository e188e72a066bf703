/*
 * Declares Sso lookups: one by name, which may return null, and a list that can be limited to
 * active entries.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.Sso;

import java.util.List;

import javax.annotation.Nullable;

public interface SsoDAO extends DAO<Sso> {

    @Nullable
    Sso getSsoByName(String name);

    List<Sso> listSsos(boolean activeOnly);
}
