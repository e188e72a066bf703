// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type AddressListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class AddressListType
{
    private java.util.List<String> address = new java.util.ArrayList<>();

    public AddressListType()
    {
    }

    public java.util.List<String> getAddress()
    {
        return address;
    }
}
