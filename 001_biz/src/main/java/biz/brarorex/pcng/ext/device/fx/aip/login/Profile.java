/*
 * Holds one integer access level for each device service (copy, print, scan, fax and ifax) plus a
 * Limits object, all fixed at construction. permissionFromString turns text into a level, and
 * getPermissionString turns a level into the action string that Principal uses to build service
 * permissions. Levels outside 1 to 5 become 0 when parsed and null when rendered.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

public class Profile
{
    /**
     * Levels are plain ints; 0 and any value not listed here mean the service is not allowed.
     */
    public static final int PERMISSION_NONE = 0;
    public static final int PERMISSION_MONOCHROME = 1;
    public static final int PERMISSION_COLOR = 2;
    public static final int PERMISSION_FULL_ACCESS = 3;
    public static final int PERMISSION_LIMITED_COLOR = 4;
	public static final int PERMISSION_FULL_COLOR = 5;

    private final int _copyPermission;
    private final int _printPermission;
    private final int _scanPermission;
    private final int _faxPermission;
    private final int _ifaxPermission;
    private final Limits _limits;

    /**
     * Values are stored as given with no range check, so an out-of-range level is kept here and
     * only shows up later as a null permission string.
     */
    public Profile(int copyPermission, int printPermission, int scanPermission, int faxPermission, int ifaxPermiession,
            Limits limits)
    {
        _copyPermission = copyPermission;
        _printPermission = printPermission;
        _scanPermission = scanPermission;
        _faxPermission = faxPermission;
        _ifaxPermission = ifaxPermiession;
        _limits = limits;
    }

    /**
     * COLOR expands to both color actions joined by a comma, and FULL_ACCESS to the wildcard; for
     * example 2 gives "fullColor,limitedColor" and 4 gives "limitedColor". PERMISSION_NONE and any
     * other value fall to the default and return null, which Principal reads as grant nothing.
     */
    static String getPermissionString(int permission)
    {
        String p = null;

        switch (permission)
        {
            case PERMISSION_MONOCHROME:
                p = "monochrome";
                break;
            case PERMISSION_COLOR:
                p = "fullColor,limitedColor";
                break;
            case PERMISSION_FULL_ACCESS:
                p = "*";
                break;
            case PERMISSION_LIMITED_COLOR:
                p = "limitedColor";
                break;
            case PERMISSION_FULL_COLOR:
                p = "fullColor";
                break;
            default:
                p = null;
                break;
        }

        return p;
    }

    public int getCopyPermission()
    {
        return _copyPermission;
    }

    /**
     * Each string getter passes its level through getPermissionString, so a caller can test for
     * null to see whether the service is allowed at all.
     */
    public String getCopyPermissionString()
    {
        return getPermissionString(getCopyPermission());
    }

    public int getPrintPermission()
    {
        return _printPermission;
    }

    public String getPrintPermissionString()
    {
        return getPermissionString(getPrintPermission());
    }

    public int getScanPermission()
    {
        return _scanPermission;
    }

    public String getScanPermissionString()
    {
        return getPermissionString(getScanPermission());
    }

    public int getFaxPermission()
    {
        return _faxPermission;
    }

    public String getFaxPermissionString()
    {
        return getPermissionString(getFaxPermission());
    }

    public int getIfaxPermission()
    {
        return _ifaxPermission;
    }

    public String getIfaxPermissionString()
    {
        return getPermissionString(getIfaxPermission());
    }

    /**
     * Shows the numeric levels rather than their strings and leaves out the limits.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Profile [");
        sb.append("copyPermission=").append(getCopyPermission());
        sb.append(", printPermission=").append(getPrintPermission());
        sb.append(", scanPermission=").append(getScanPermission());
        sb.append(", faxPermission=").append(getFaxPermission());
        sb.append(", ifaxPermission=").append(getIfaxPermission());
        sb.append("]");
        return sb.toString();
    }

    /**
     * new Integer throws NumberFormatException on null, empty or non-numeric text and on
     * surrounding spaces. That case, and any number other than 1 to 5, becomes PERMISSION_NONE, so
     * "3" gives 3 while "7", " 3" or "abc" give 0.
     */
    static int permissionFromString(String s)
    {
        int p = PERMISSION_NONE;

        try
        {
            Integer permission = new Integer(s);

            switch (permission.intValue())
            {
                case PERMISSION_MONOCHROME:
                    p = PERMISSION_MONOCHROME;
                    break;
                case PERMISSION_COLOR:
                    p = PERMISSION_COLOR;
                    break;
                case PERMISSION_FULL_ACCESS:
                    p = PERMISSION_FULL_ACCESS;
                    break;
                case PERMISSION_LIMITED_COLOR:
                    p = PERMISSION_LIMITED_COLOR;
                    break;
                case PERMISSION_FULL_COLOR:
                	p = PERMISSION_FULL_COLOR;
                    break;
                default:
                    p = PERMISSION_NONE;
                    break;
            }
        }
        catch (NumberFormatException e)
        {
            p = PERMISSION_NONE;
        }

        return p;
    }

    /**
     * Returned exactly as passed to the constructor, so it is null if the profile was built with
     * null.
     */
    public Limits getLimits()
    {
        return _limits;
    }
}
