// Stand-in for the vendor's com.xerox.schemas.office.cui.deviceinformation._1 type Device, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.office.cui.deviceinformation._1;

public class Device
{
    private String model;

    public Device()
    {
    }

    public String getModel()
    {
        return model;
    }
}
