// Stand-in for the device platform's jp.co.velralio.dsdk.function.OutputFiles, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function;

public class OutputFiles {
    public OutputFiles(java.lang.String p0, java.lang.String p1) {}
    public String getBaseName() { return null; }
    public java.util.List getFileNames() { return new java.util.ArrayList(); }
    public String getFilePath() { return null; }
}
