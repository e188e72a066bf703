// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type SearchKeyType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class SearchKeyType
{
    private String key;
    private java.util.List<String> value = new java.util.ArrayList<>();

    public SearchKeyType()
    {
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String value)
    {
        this.key = value;
    }

    public java.util.List<String> getValue()
    {
        return value;
    }
}
