// Stand-in for the device platform's com.hp.chai.soe.SOE, which no package registry serves.
// It holds only the members this project calls.

package com.hp.chai.soe;

public class SOE {

    /**
     * The directory of the platform's shared files (images), ending in a separator.
     */
    public static String getShlibDir() {
        return System.getProperty("user.dir") + "/";
    }
}
