// Stand-in for the device platform's jp.co.velralio.dsdk.auth.Credential, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth;

public class Credential {
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.CopyPermission p0) {}
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.DocServerPermission p0) {}
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.ExtApplicationPermission p0) {}
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.FaxPermission p0) {}
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.FunctionPermission p0) {}
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.PrintPermission p0) {}
    public void addFunctionPermissions(jp.co.velralio.dsdk.auth.ScanPermission p0) {}
}
