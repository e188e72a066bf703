package biz.brarorex.pcng.domain;

import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * Criteria holder for top-up card searches. It is not an entity and has no id or table. Boolean
 * objects are used rather than primitives so that each flag can also be left null.
 */
public class TopUpCardFilter
{
	private String _likeCardNumber;
	/**
	 * minDateUsed and maxDateUsed are set independently. Nothing here checks that min is before
	 * max.
	 */
	private Date _minDateUsed;
	private Date _maxDateUsed;
	private String _likeUsedByUser;
	private Boolean _expired;
	private Boolean _used;
	private String _batchID;
	
	// Default constructor
	public TopUpCardFilter() { }
	
	/**
	 * @return the _batchID
	 */
	public String getBatchID()
	{
		return _batchID;
	}

	/**
	 * @param batchID the _batchID to set
	 */
	public void setBatchID(String batchID)
	{
		this._batchID = batchID;
	}

	/**
	 * @return the _likeCardNumber
	 */
	public String getLikeCardNumber()
	{
		return _likeCardNumber;
	}

	/**
	 * @param likeCardNumber the like card number to set
	 */
	public void setLikeCardNumber(String likeCardNumber)
	{
		this._likeCardNumber = likeCardNumber;
	}

	/**
	 * @return the _likeUsedByUser
	 */
	public String getLikeUsedByUser()
	{
		return _likeUsedByUser;
	}

	/**
	 * @param likeUsedByUser the like used by user to set
	 */
	public void setLikeUsedByUser(String likeUsedByUser)
	{
		this._likeUsedByUser = likeUsedByUser;
	}

	/**
	 * @return the _maxDateUsed
	 */
	@Temporal( TemporalType.TIMESTAMP )
	public Date getMaxDateUsed()
	{
		return _maxDateUsed;
	}

	/**
	 * @param maxDateUsed the _maxDateUsed to set
	 */
	public void setMaxDateUsed(Date maxDateUsed)
	{
		this._maxDateUsed = maxDateUsed;
	}

	/**
	 * @return the _minDateUsed
	 */
	@Temporal( TemporalType.TIMESTAMP )
	public Date getMinDateUsed()
	{
		return _minDateUsed;
	}

	/**
	 * @param minDateUsed the _minDateUsed to set
	 */
	public void setMinDateUsed(Date minDateUsed)
	{
		this._minDateUsed = minDateUsed;
	}

	/**
	 * @return the _used
	 */
	public Boolean getUsed()
	{
		return _used;
	}

	/**
	 * @param used the _used to set
	 */
	public void setUsed(Boolean used)
	{
		this._used = used;
	}

	/**
	 * @return the _expired
	 */
	public Boolean getExpired()
	{
		return _expired;
	}

	/**
	 * @param expired the _expired to set
	 */
	public void setExpired(Boolean expired)
	{
		this._expired = expired;
	}

}
