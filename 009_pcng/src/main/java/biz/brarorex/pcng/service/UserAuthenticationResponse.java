package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;

/**
 * An immutable result of one authentication attempt. Build it only through fail or success.
 */
public final class UserAuthenticationResponse
{
	private final boolean _valid;
	private final String _error;
	private final String _realUserName;

	/**
	 * Creates an unsuccessful authentication response.
	 *
	 * @param error The error description.
	 *
	 * @return The created response.
	 */
	public static UserAuthenticationResponse fail(final String error)
	{
		// A failure always carries an empty user name.
		return new UserAuthenticationResponse(false, error, "");
	}

	/**
	 * Creates a successful authentication response.
	 *
	 * @param normalizedUserName The normalized user name.
	 *
	 * @return The created response.
	 */
	public static UserAuthenticationResponse success(
			final String normalizedUserName)
	{
		// A success always has an empty error. The user name is stored as given, untrimmed and
		// possibly null.
		return new UserAuthenticationResponse(true, "", normalizedUserName);
	}

	/**
	 * Constructs a new UserAuthenticationResponse reponse.
	 *
	 * @param valid Whether the response valid.
	 * @param error The error description.
	 * @param realUserName The normalized user name.
	 */
	private UserAuthenticationResponse(final boolean valid, final String error,
			final String realUserName)
	{
		_valid = valid;
		// Only the error is trimmed, and null becomes an empty string, so getError never returns
		// null.
		_error = StringUtils.trimToEmpty(error);
		_realUserName = realUserName;
	}

	/**
	 * Gets the user authentication error message.
	 *
	 * @return The authentication error message.
	 */
	public String getError()
	{
		return _error;
	}

	/**
	 * Checks to see if the authentication was successful.
	 *
	 * @return {@code true} if user authentication was successful, {@code false}
	 * otherwise.
	 */
	public boolean isValid()
	{
		return _valid;
	}

	/**
	 * Gets the normalized user name.
	 *
	 * @return The normalised user name to use.
	 */
	public String getRealUserName()
	{
		return _realUserName;
	}


	@Override
	public String toString()
	{
		return ObjectUtils.createToStringBuilder(this)
				.append("valid", _valid)
				.append("error", _error)
				.append("realUserName", _realUserName)
				.toString();
	}
}
