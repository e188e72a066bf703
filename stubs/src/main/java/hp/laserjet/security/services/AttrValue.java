// Stand-in for the device platform's hp.laserjet.security.services.AttrValue, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.services;

/**
 * A typed attribute value; the type code says which value field is set (7 = string).
 */
public class AttrValue {
    public int type;
    public String STRINGValue;
}
