package biz.brarorex.pcng.domain;

/**
 * Holds the ID and user name of an authenticated user.
 */
public class UserDetails extends BasicUserDetailsFromDB
{
	private final long id;
	
	/**
	 * Package-private, so only this package creates instances. The id is fixed at construction.
	 */
	UserDetails( final long id, final String userName, final boolean internal ) { 
		super(userName, internal);
		this.id = id;
	}

	public long getId() { return id; }
}
