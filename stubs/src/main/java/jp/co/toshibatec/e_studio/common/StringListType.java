// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type StringListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class StringListType implements java.io.Serializable
{
    private java.util.List<String> item = new java.util.ArrayList<>();

    public StringListType()
    {
    }

    public java.util.List<String> getItem()
    {
        return item;
    }
}
