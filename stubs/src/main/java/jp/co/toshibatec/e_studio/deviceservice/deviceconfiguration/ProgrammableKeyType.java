// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type ProgrammableKeyType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class ProgrammableKeyType
{
    private String function;
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.ProgrammableKeyType programmableKey1;

    public ProgrammableKeyType()
    {
    }

    public String getFunction()
    {
        return function;
    }

    public void setFunction(String value)
    {
        this.function = value;
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.ProgrammableKeyType getProgrammableKey1()
    {
        return programmableKey1;
    }
}
