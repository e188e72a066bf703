// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type ChoiceTimeoutAction, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public enum ChoiceTimeoutAction
{
    CONTINUE,
    STOP;

    public String value()
    {
        return name();
    }

    public static ChoiceTimeoutAction fromValue(String v)
    {
        return valueOf(v);
    }
}
