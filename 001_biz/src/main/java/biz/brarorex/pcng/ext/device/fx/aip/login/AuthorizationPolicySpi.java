/*
 * Builds the permission set for a collection of principals by merging the permissions of each
 * element that is this package's Principal into one new Permissions object. Permission checks are
 * answered against that merged set, which is rebuilt on every implies() call, so nothing is cached
 * between checks.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.authz.AuthzPolicySpi;

public class AuthorizationPolicySpi extends AuthzPolicySpi {

	static final Logger logger = LoggerFactory.getLogger(AuthorizationPolicySpi.class.getName());

	public AuthorizationPolicySpi(final Object obj) {
	}

	/**
	 * {@inheritDoc}
	 */
	protected PermissionCollection getPermissions(final Collection principals) {
		
		PermissionCollection permissions = new Permissions();
		// The collection must not be null; elements of any other type are skipped, so an empty or
		// foreign collection yields an empty set.
		for (final Iterator i = principals.iterator(); i.hasNext();) {
			final Object o = i.next();
			if (o instanceof Principal) {
				final Principal principal = (Principal) o;
				copyPermissions(principal.getPermissions(), permissions);
				logger.info("Principal: " + principal.getName() + " includes permissions: "
						+ Principal.toString(principal.getPermissions()));
			}
		}

		logger.info("Total permissions: " + Principal.toString(permissions));
		return permissions;
	}

	/**
	 * Copies element by element; dst must accept additions, since adding to a read-only
	 * PermissionCollection throws SecurityException.
	 */
	static void copyPermissions(final PermissionCollection src, final PermissionCollection dst) {
		for (Enumeration e = src.elements(); e.hasMoreElements();) {
			dst.add((Permission) e.nextElement());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean implies(final Collection params, final Permission permission) {

		// With no matching principals the set is empty and the check returns false.
		final PermissionCollection pc = getPermissions(params);
		final boolean implies = pc.implies(permission);
		logger.info("Check permission: " + permission + "=" + implies);
		return implies;
	}

}
