// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type ActionType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class ActionType
{
    private String value;

    public ActionType()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
