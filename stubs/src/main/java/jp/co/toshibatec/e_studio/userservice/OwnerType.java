// Stand-in for the vendor's jp.co.toshibatec.e_studio.userservice type OwnerType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.userservice;

public class OwnerType
{

    public OwnerType()
    {
    }
}
