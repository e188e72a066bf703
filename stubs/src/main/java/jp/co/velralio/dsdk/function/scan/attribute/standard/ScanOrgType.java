// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanOrgType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanOrgType implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanOrgType MIXED_TYPE = new ScanOrgType();
}
