// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type PropertyType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class PropertyType
{
    private String name;
    private jp.co.toshibatec.e_studio.eventservice.ValuesType values;

    public PropertyType()
    {
    }

    public String getName()
    {
        return name;
    }

    public jp.co.toshibatec.e_studio.eventservice.ValuesType getValues()
    {
        return values;
    }
}
