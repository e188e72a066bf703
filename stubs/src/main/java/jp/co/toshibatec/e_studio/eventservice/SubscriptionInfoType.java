// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type SubscriptionInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class SubscriptionInfoType
{
    private jp.co.toshibatec.e_studio.common.AddressListType addressList;
    private javax.xml.datatype.Duration expiry;

    public SubscriptionInfoType()
    {
    }

    public jp.co.toshibatec.e_studio.common.AddressListType getAddressList()
    {
        return addressList;
    }

    public void setAddressList(jp.co.toshibatec.e_studio.common.AddressListType value)
    {
        this.addressList = value;
    }

    public javax.xml.datatype.Duration getExpiry()
    {
        return expiry;
    }
}
