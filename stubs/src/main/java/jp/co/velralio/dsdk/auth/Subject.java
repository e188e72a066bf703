// Stand-in for the device platform's jp.co.velralio.dsdk.auth.Subject, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth;

public class Subject {
    private final java.util.Set principals = new java.util.HashSet();
    private final java.util.Set publicCredentials = new java.util.HashSet();

    public java.util.Set getPrincipals() { return principals; }
    public java.util.Set getPublicCredentials() { return publicCredentials; }
}
