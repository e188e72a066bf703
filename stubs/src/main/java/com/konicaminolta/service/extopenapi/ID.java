// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ID, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ID
{

    public ID()
    {
    }

    public boolean startsWith(String arg0)
    {
        return false;
    }

    public Object substring(int arg0)
    {
        return null;
    }
}
