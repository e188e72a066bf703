// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Destinations, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class Destinations
{
    private java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destination> destination = new java.util.ArrayList<>();

    public Destinations()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destination> getDestination()
    {
        return destination;
    }
}
