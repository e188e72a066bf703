// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type ValuesType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class ValuesType
{
    private java.util.List<String> value = new java.util.ArrayList<>();

    public ValuesType()
    {
    }

    public java.util.List<String> getValue()
    {
        return value;
    }
}
