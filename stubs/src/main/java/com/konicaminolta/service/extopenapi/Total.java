// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Total, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Total
{
    private com.konicaminolta.service.extopenapi.Limit limit;

    public Total()
    {
    }

    public com.konicaminolta.service.extopenapi.Limit getLimit()
    {
        return limit;
    }
}
