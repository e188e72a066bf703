// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type Input, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

public class Input
{
    public static final Input ScannerColorModeCapabilities = new Input();
    public static final Input ScannerResolution = new Input();
    public static final Input SidesCapabilities = new Input();
    public static final Input ScannerMediaSize = new Input();
    private Object scannerColorModeCapabilities;
    private Object scannerMediaSize;
    private Object scannerResolution;
    private Object sidesCapabilities;

    public Input()
    {
    }

    public Object getScannerColorModeCapabilities()
    {
        return scannerColorModeCapabilities;
    }

    public Object getScannerMediaSize()
    {
        return scannerMediaSize;
    }

    public Object getScannerResolution()
    {
        return scannerResolution;
    }

    public Object getSidesCapabilities()
    {
        return sidesCapabilities;
    }
}
