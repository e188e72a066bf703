/*
 * Enumerates user source kinds, all matching users by name and email by default.
 */
package biz.brarorex.pcng.domain;

public enum UserSourceType implements UserMatchingStrategy, UserNameNormalizationStrategy {
	WIN_STD, WIN_AD, UNIX_PAM, UNIX_SAMBA, MAC_PAM, MAC_SAMBA, AZURE_AD, AZURE_AD_GRAPH, LDAP, G_SUITE_LDAP, CUSTOM, NONE
}
