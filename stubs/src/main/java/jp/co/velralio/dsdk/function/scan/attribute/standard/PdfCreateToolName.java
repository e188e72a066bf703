// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.PdfCreateToolName, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class PdfCreateToolName implements jp.co.velralio.dsdk.function.Attribute {
    public PdfCreateToolName(java.lang.String p0) {}
}
