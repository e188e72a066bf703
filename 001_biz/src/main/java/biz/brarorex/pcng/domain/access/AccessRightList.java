/*
 * Holds a set of AccessRight values and answers membership questions about it. Every mutator
 * ignores a null argument, and the queries treat null as matching nothing, because the backing
 * EnumSet cannot hold null. toSerializedString writes the set out as comma-separated constant
 * names, and parseAndAdd reads them back, adding to what is already present rather than replacing
 * it. The group checks at the end take their membership lists from AccessRight's static helpers.
 */
package biz.brarorex.pcng.domain.access;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates a collection of access rights.
 */
public class AccessRightList implements Serializable {
    
    private static final Logger logger = LoggerFactory.getLogger(AccessRightList.class);
    private static final long serialVersionUID = -2440364282631405360L;
    
    /**
     * EnumSet keeps declaration order and throws NullPointerException on null, hence the null
     * guards below. The synchronized wrapper makes each single call atomic.
     */
    protected final Set<AccessRight> _rights = Collections.synchronizedSet(EnumSet.noneOf(AccessRight.class));
    
    public AccessRightList() {
        super();
    }
    
    public AccessRightList(AccessRight... accessRights) {
        this();
        add(accessRights);
    }
    
    public AccessRightList(AccessRight accessRight) {
        this();
        add(accessRight);
    }
    
    public void add(AccessRight accessRight) {
        if (accessRight == null) {
            return;
        }
        _rights.add(accessRight);
    }
    
    public void add(AccessRight... accessRights) {
        if (accessRights == null) {
            return;
        }
        for (AccessRight right : accessRights) {
            add(right);
        }
    }
    
    public void add(Collection<AccessRight> accessRights) {
        if (accessRights == null) {
            return;
        }
        // Unlike the varargs form, this does not filter out null elements inside the collection;
        // EnumSet rejects them with NullPointerException.
        _rights.addAll(accessRights);
    }
    
    public void add(AccessRightList accessRightList) {
        if (accessRightList == null) {
            return;
        }
        _rights.addAll(accessRightList._rights);
    }
    
    public void remove(AccessRight accessRight) {
        if (accessRight == null) {
            return;
        }
        _rights.remove(accessRight);
    }
    
    public boolean hasAccessRight(AccessRight accessRight) {
        // Null is never stored, so a null query is answered false without touching the set.
        return accessRight != null && _rights.contains(accessRight);
    }
    
    /**
     * Checks if any access rights in the collection of access rights have been set for this
     * instance of AccessRightList
     *
     * @param accessRights collection of access rights to check for
     * @return True if any of the access rights are contained in this access right list
     */
    public boolean hasAnyAccessRight(Collection<AccessRight> accessRights) {
        if (accessRights == null) {
            return false;
        }
        // Stops at the first match; an empty collection gives false.
        for (AccessRight right : accessRights) {
            if (hasAccessRight(right)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasAnyAccessRight(AccessRightList accessRightList) {
        // An empty other list can share nothing, so this returns false before iterating.
        if (accessRightList == null || accessRightList.size() == 0) return false;
        return hasAnyAccessRight(accessRightList._rights);
    }
    
    public int size() {
        return _rights.size();
    }
    
    @Override
    public String toString() {
        return _rights.toString();
    }
    
    public String toSerializedString() {
        StringBuilder sb = new StringBuilder();
        // Names come out in declaration order, separated by commas without spaces; an empty list
        // gives an empty string. Example: a list holding CanEditUsers and Administrator serializes
        // as Administrator,CanEditUsers.
        for (AccessRight right : _rights) {
            if (!sb.isEmpty()) sb.append(',');
            sb.append(right.name());
        }
        return sb.toString();
    }
    
    public void parseAndAdd(String accessRightsList) throws IllegalArgumentException {
        // The split pattern removes whitespace around each comma but not before the first name or
        // after the last. So " Administrator" reaches valueOf untrimmed and is rejected. A null
        // argument throws NullPointerException here.
        String[] accessRights = accessRightsList.split("\\s*,\\s*");
        for (String accessRight : accessRights) {
            if (StringUtils.isNotBlank(accessRight)) {
                try {
                    _rights.add(AccessRight.valueOf(accessRight));
                } catch (IllegalArgumentException iae) {
                    logger.error("Ignore invalid access right: {}", accessRight);
                }
            }
        }
    }

    public boolean hasPrintEnablementRights() {
        return hasPrintDeployAdminRights() || hasAnyAccessRight(List.of(
                AccessRight.CanAccessMobileBYODSection,
                AccessRight.CanAccessUniversalPrintSection));
    }

    public boolean hasPrintDeployAdminRights() {
        return hasAnyAccessRight(AccessRight.getAllPrintDeployAdminPermissions());
    }


    public boolean hasMobilityPrintAdminRights() {
        return hasAccessRight(AccessRight.CanAccessMobileBYODSection);
    }

    /**
     * True only when Administrator itself is held; a list with functional admin rights but no
     * Administrator gives false.
     */
    public boolean hasAnyAdminRights() {
        return hasAccessRight(AccessRight.Administrator);
    }
}
