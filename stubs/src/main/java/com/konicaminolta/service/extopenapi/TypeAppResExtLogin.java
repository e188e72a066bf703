// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppResExtLogin, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppResExtLogin
{

    public TypeAppResExtLogin()
    {
    }
}
