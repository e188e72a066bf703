/*
 * Converts a UserInfo into a principal that carries a fixed set of attributes and a permission
 * collection. getInstance drives the conversion: toAttributes builds the attribute map,
 * toPermissions builds one service permission for each of copy, print, scan, fax and ifax whose
 * profile level maps to a permission string, and both results go to the private constructor.
 * toString renders the name, the attributes and only the names of the held permissions.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.authz.MFServicePermission;
import jp.co.fujixerox.xcp.security.principal.BaseAttributePrincipal;

/**
 * Principal object used to hold user attributes and service permissions.
 *
 */
class Principal extends BaseAttributePrincipal
{

    static final Logger logger = LoggerFactory.getLogger(Principal.class.getName());
    private final PermissionCollection permissions;

    /**
     * Returns a principal instance built from the user info.
     *
     * @param userInfo
     *            the user info to convert
     * @return the principal instance
     */
    static Principal getInstance(UserInfo userInfo)
    {
        // The user name is used twice, as the principal name and again as the userName attribute.
        return new Principal(userInfo.getName(), toAttributes(userInfo),
            toPermissions(userInfo));
    }

    /**
     * Returns the attribute map from a user info object.
     *
     * @param ui
     *            the user info object to map
     * @return the attribute values map
     */
    static Map toAttributes(UserInfo ui)
    {
        // The networkRealm key is always present but mapped to null, so callers that look it up
        // find the key with no value.
        Map attrs = new HashMap();
        attrs.put("userName", ui.getName());
        attrs.put("emailAddress", ui.getEmail());
        attrs.put("homeDirectory", ui.getHomeDirectory());
        attrs.put("networkRealm", null);
        return attrs;
    }

    /**
     * Returns the permissions collection from a user info object.
     *
     * @param ui
     *            the user info object
     * @return the permission collection
     */
    static Permissions toPermissions(UserInfo ui)
    {
        // A service gets a permission only when its string is non-null; level 0 or an unknown
        // level maps to null and adds nothing. For example, print level 1 adds
        // MFServicePermission("print", "monochrome") while fax level 0 adds no fax entry. A null
        // profile makes the first check throw NullPointerException.
        Permissions permissions = new Permissions();
        if (ui.getProfile().getCopyPermissionString() != null)
            permissions.add(new MFServicePermission("copy", ui.getProfile()
                .getCopyPermissionString()));
        if (ui.getProfile().getPrintPermissionString() != null)
            permissions.add(new MFServicePermission("print", ui.getProfile()
                .getPrintPermissionString()));
        if (ui.getProfile().getScanPermissionString() != null)
            permissions.add(new MFServicePermission("scan", ui.getProfile()
                .getScanPermissionString()));
        if (ui.getProfile().getFaxPermissionString() != null)
            permissions.add(new MFServicePermission("fax", ui.getProfile()
                .getFaxPermissionString()));
        if (ui.getProfile().getIfaxPermissionString() != null)
            permissions.add(new MFServicePermission("ifax", ui.getProfile()
                .getIfaxPermissionString()));
        return permissions;
    }

    private Principal(final String name, final Map attributes,
        final Permissions permissions)
    {
        super(name, attributes);
        // The collection is kept as built, and getPermissions hands back this same object rather
        // than a copy.
        this.permissions = permissions;
    }

    /**
     * When the name is null its section is skipped, so the text then starts with a comma after the
     * opening bracket.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Principal [");
        if (getName() != null)
        {
            sb.append("name=").append(getName());
        }
        if (getAttribute() != null)
        {
            sb.append(", attributes=").append(getAttribute());
        }
        sb.append(", permissions=").append(toString(getPermissions()));
        sb.append("]");
        return sb.toString();
    }

    public PermissionCollection getPermissions()
    {
        return permissions;
    }

    /**
     * Collects only each permission's name, not its actions, so two permissions for the same
     * service at different levels look alike in the output.
     */
    static String toString(final PermissionCollection permissions)
    {
        List names = new ArrayList();
        Enumeration e = permissions.elements();
        while (e.hasMoreElements())
        {
            Permission p = (Permission) e.nextElement();
            names.add(p.getName());
        }
        return names.toString();
    }
}
