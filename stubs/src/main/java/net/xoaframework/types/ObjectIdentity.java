// Stand-in for the device platform's net.xoaframework.types.ObjectIdentity, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public class ObjectIdentity {
    private static long next = 1;

    public final long id;

    private ObjectIdentity(long id) {
        this.id = id;
    }

    public static synchronized ObjectIdentity createNewObjectIdentity() {
        return new ObjectIdentity(next++);
    }

    /**
     * Binds the identity to the object it names.
     */
    public void activate(Object object) {
    }

    public String toString() {
        return String.valueOf(id);
    }
}
