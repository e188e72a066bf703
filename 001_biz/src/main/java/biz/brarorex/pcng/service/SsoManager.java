package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Sso;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Manages using and getting/saving Single Sign-On (SSO) settings for use with a PCNG application.
 */
public interface SsoManager {
    /**
     * Returns a specific Sso based on the passed in id.
     *
     * @param ssoId The ID used to look up the Sso to retrieve
     * @return Returns the fully pulled down Sso entity or null if ssoId is not recognized
     */
    @Nullable
    Sso getSsoById(long ssoId);

    /**
     * Returns all of the Sso entities currently in the system (and enabled if specified).
     *
     * @param enabledOnly True if only enabled entities should be considered or false for all
     * @return List of Sso entities
     */
    List<Sso> findAll(boolean enabledOnly);

    /**
     * Returns a specific Sso entity based on the passed in name.
     *
     * @param ssoName The name used to look up the Sso to retrieve
     * @return fully pulled down Sso entity or null if the name is not recognized
     */
    @Nullable
    Sso getSsoByName(String ssoName);

    /**
     * Saves an Sso into the system.
     *
     * @param sso the Sso entity to be saved
     */
    void saveSso(Sso sso);

    /**
     * Deletes an Sso from the system.
     *
     * @param sso The Sso entity to deleted from the persitent store of the system.
     */
    void deleteSso(Sso sso);
}
