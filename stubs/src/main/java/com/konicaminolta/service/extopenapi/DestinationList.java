// Stand-in for the vendor's com.konicaminolta.service.extopenapi type DestinationList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class DestinationList
{
    private java.util.List<com.konicaminolta.service.extopenapi.TypeDestination> destination = new java.util.ArrayList<>();

    public DestinationList()
    {
    }

    public java.util.List<com.konicaminolta.service.extopenapi.TypeDestination> getDestination()
    {
        return destination;
    }
}
