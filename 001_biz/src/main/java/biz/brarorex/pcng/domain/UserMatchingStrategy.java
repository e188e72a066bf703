package biz.brarorex.pcng.domain;

import java.util.EnumSet;

interface UserMatchingStrategy {

	enum UserMatching {
		NAME, EMAIL
	}

	/**
	 * Empty means no user matching supported
	 *
	 * @return strategies of user matching supported
	 */
	default EnumSet<UserMatching> supportsMatchingBy() {
		// Supports both kinds by default. An override that returns an empty set turns off user
		// matching.
		return EnumSet.of(UserMatching.NAME, UserMatching.EMAIL);
	}

	default boolean matchesByEmail() {
		return supportsMatchingBy().contains(UserMatching.EMAIL);
	}

}
