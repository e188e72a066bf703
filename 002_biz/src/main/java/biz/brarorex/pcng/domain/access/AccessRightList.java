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
 * A class used to perform utility functions (such as checking for the existence of an
 * access right) for lists of enum access rights that can be granted to the
 * permission-based access of administrator accounts.
 */
@SuppressWarnings("serial")
public class AccessRightList implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(AccessRightList.class);

    /**
     * EnumSet iterates in declaration order and rejects null elements, which is why every mutator
     * checks for null first. The synchronized wrapper makes each single call atomic.
     */
    protected final Set<AccessRight> _rights = Collections.synchronizedSet(EnumSet.noneOf(AccessRight.class));

    public AccessRightList() {
    }

    public AccessRightList(final AccessRight... rights) {
        this();
        add(rights);
    }

    public AccessRightList(final AccessRight right) {
        this();
        add(right);
    }

    public void add(final AccessRight right) {
        if (right == null) {
            return;
        }
        _rights.add(right);
    }

    /**
     * Each element goes through add(AccessRight), so null entries inside the array are skipped
     * rather than rejected.
     */
    public void add(final AccessRight... rights) {
        if (rights == null) {
            return;
        }

        for (final AccessRight accessRight : rights) {
            add(accessRight);
        }
    }

    /**
     * Unlike the varargs overload, elements here are not null-checked. They go straight into the
     * EnumSet, which rejects null.
     */
    public void add(final Collection<AccessRight> rights) {
        if (rights == null) {
            return;
        }
        _rights.addAll(rights);
    }

    public void add(final AccessRightList rights) {
        if (rights == null) {
            return;
        }
        _rights.addAll(rights._rights);
    }

    public void remove(final AccessRight right) {
        if (right == null) {
            return;
        }
        _rights.remove(right);
    }

    public boolean hasAccessRight(final AccessRight right) {
        return right != null && _rights.contains(right);
    }

    /**
     * Determines whether this list of access rights has
     * <strong>any</strong> of the access rights specified in the
     * <code>rights</code> collection.
     *
     * @param rights the collection of access rights to check for.
     *               Accepts <code>null</code>
     * @return <code>true</code> if it finds <strong>any</strong> of the
     *     desired <code>rights</code>, <code>false</code> otherwise
     */
    public boolean hasAnyAccessRight(final Collection<AccessRight> rights) {
        if (rights == null) {
            return false;
        }

        for (final AccessRight accessRight : rights) {
            if (hasAccessRight(accessRight)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines whether this list of access rights has
     * <strong>any</strong> of the access rights specified in the
     * <code>rights</code> list.
     *
     * @param rights the list of access rights to check for. Accepts
     *               <code>null</code>
     * @return <code>true</code> if it finds <strong>any</strong> of the
     *     desired <code>rights</code>, <code>false</code> otherwise
     */
    public boolean hasAnyAccessRight(final AccessRightList rights) {
        // An empty list returns false here, the same result the loop would give.
        if (rights == null || rights.size() == 0) {
            return false;
        }

        return hasAnyAccessRight(rights._rights);
    }

    public int size() {
        return _rights.size();
    }

    @Override
    public String toString() {
        return _rights.toString();
    }

    /**
     * Output follows enum declaration order, not insertion order. For example, adding CanEditUsers
     * then Administrator gives "Administrator,CanEditUsers". An empty list gives "". parseAndAdd
     * reads this format back.
     */
    public String toSerializedString() {
        final StringBuilder sb = new StringBuilder();
        for (final AccessRight right : _rights) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(right.name());
        }
        return sb.toString();
    }

    /**
     * Converts and adds the access rights specified to this list in
     * comma-separated format ({@code ACCESS_RIGHT[,ACCESS_RIGHT]}), where
     * {@code ACCESS_RIGHT} is the enum name of the a
     * {@link biz.brarorex.pcng.domain.access.AccessRight}.
     * <p>
     * Invalid access right names are ignored and logged. Blank entries are
     * ignored.
     *
     * @param list the list of access rights in the format above.
     * @throws IllegalArgumentException not thrown for invalid access right
     *                                  names, which are logged instead.
     */
    public void parseAndAdd( final String list ) throws IllegalArgumentException {
        // The split trims whitespace around commas only. "A , B" yields "A" and "B", but leading
        // or trailing whitespace on the whole string stays attached, so that name fails lookup.
        // Trailing empty entries are dropped, and a null list throws.
        for( final String s : list.split( "\\s*,\\s*" ) ) {
            if( StringUtils.isNotBlank( s ) ) {
                try {
                    // valueOf is case-sensitive. Unknown names are caught and logged, so this
                    // method never actually throws IllegalArgumentException.
                    _rights.add( AccessRight.valueOf( s ) );
                } catch( final IllegalArgumentException e ) {
                    logger.error( "Ignore invalid access right: {}" , s );
                }
            }
        }
    }

    /**
     * Checks whether this {@link AccessRightList} has any required rights to access
     * the print enablement administration and/or settings.
     *
     * @return <code>true</code> if has print enablement rights; <code>false</code>
     *     otherwise.
     */
    public boolean hasPrintEnablementRights() {
        // True if any single PrintDeploy right is present, or either of the two section rights.
        return this.hasPrintDeployAdminRights()
            || this.hasAnyAccessRight(List.of(
                AccessRight.CanAccessMobileBYODSection,
                AccessRight.CanAccessUniversalPrintSection
            ));
    }

    /**
     * Checks whether this {@link AccessRightList} has any required rights to access
     * the PrintDeploy administration and/or settings.
     *
     * @return <code>true</code> if has PrintDeploy admin rights; <code>false</code>
     *     otherwise.
     */
    public boolean hasPrintDeployAdminRights() {
        return this.hasAnyAccessRight(AccessRight.getAllPrintDeployAdminPermissions());
    }

    /**
     * Checks whether list includes required access for mobility print
     *
     * @return true if list include access to mobile print administration, and false otherwise.
     */
    public boolean hasMobilityPrintAdminRights() {
        return hasAccessRight( AccessRight.CanAccessMobileBYODSection );
    }

    /**
     * Checks whether this list includes the administrator access right.
     *
     * @return <code>true</code> when the administrator access right is found; otherwise <code>false</code>
     */
    public boolean hasAnyAdminRights() {
        // Only the Administrator right counts here; finer-grained rights such as CanEditUsers do
        // not.
        return hasAccessRight( AccessRight.Administrator );
    }

}
