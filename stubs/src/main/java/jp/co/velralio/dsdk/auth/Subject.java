// Stand-in for the device platform's jp.co.velralio.dsdk.auth.Subject, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth;

public class Subject {
    public Object getPrincipals() { return null; }
    public Object getPublicCredentials() { return null; }
}
