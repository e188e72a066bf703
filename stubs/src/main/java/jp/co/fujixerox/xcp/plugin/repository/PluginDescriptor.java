// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type PluginDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class PluginDescriptor
{
    private java.lang.String id;
    private java.lang.String name;
    private java.lang.String version;
    private java.io.File workDir = new java.io.File(System.getProperty("user.dir"));

    public PluginDescriptor()
    {
    }

    /**
     * What the platform reads from an installed plug-in: its id, name, version and work directory.
     */
    public PluginDescriptor(String id, String name, String version, java.io.File workDir)
    {
        this.id = id;
        this.name = name;
        this.version = version;
        this.workDir = workDir;
    }

    public java.lang.String getId()
    {
        return id;
    }

    public java.lang.String getName()
    {
        return name;
    }

    public java.lang.String getVersion()
    {
        return version;
    }

    public java.io.File getWorkFile(String arg0)
    {
        return new java.io.File(workDir, arg0);
    }
}
