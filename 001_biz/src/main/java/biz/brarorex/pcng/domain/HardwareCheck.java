/*
 * JPA entity stored in tbl_print_hardware_check that records one check of a printer's page
 * counters. It stores when and how the check ran, its status and message, the measured page counts
 * and cost, the original counts and cost they are compared with, and who applied an adjustment and
 * when. Mapping annotations sit on the getters, so JPA uses property access and reads and writes
 * state through the getter and setter pairs. The two transient diff getters derive
 * measured-minus-original page counts and are not persisted.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.persistence.hibernate.types.HardwareCheckStatusType;
import biz.brarorex.pcng.util.ObjectUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

@Entity
@Table(name = "tbl_print_hardware_check")
public class HardwareCheck extends DomainBase {
	private static final long serialVersionUID = -167419022600552139L;
	
	private Date _checkDate;
	private HardwareCheckStatus _status;
	private String _checkMethod;
	private String _checkMessage;
	private int _checkTotalPages;
	private int _checkColorPages;
	private double _checkCost;
	/**
	 * These original values are the baseline that getTotalPagesDiff and getColorPagesDiff subtract
	 * from the measured counts.
	 */
	private int _origTotalPages;
	private int _origColorPages;
    private boolean _origColorPagesEstimated;
	private double _origCost;
	private Date _adjustmentAppliedDate;
	private String _adjustmentAppliedBy;

	/**
	 * Ids come from a table generator: the tbl_sequences row keyed by tbl_print_hardware_check
	 * holds the next hi value. With an allocationSize of 1000, each read of that row reserves a
	 * block of 1000 ids, so the sequence table is not hit on every insert.
	 */
	@Override
	@Id
    @Column(name = "print_hardware_check_id")
	@GeneratedValue(strategy=GenerationType.TABLE, generator="table-sequence-generator")
	@TableGenerator(
	    name="table-sequence-generator",
	    table="tbl_sequences",
	    pkColumnName = "sequence_name", 
	    pkColumnValue="tbl_print_hardware_check", 
	    valueColumnName="sequence_next_hi_value",
        initialValue=1000,
	    allocationSize=1000
	)
	public long getId() {
		return super.getId();
	}

	/**
	 * updatable = false means the check date is written only on insert, and later changes to it
	 * are not persisted.
	 */
	@Column(nullable = false, updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	public Date getCheckDate() {
		return _checkDate;
	}

	public void setCheckDate(Date checkDate) {
		_checkDate = checkDate;
	}

	/**
	 * Persisted through the custom HardwareCheckStatusType into a column of at most 6 characters,
	 * which cannot be null.
	 */
	@Column(nullable = false, length = 6)
	@Type(value = HardwareCheckStatusType.class)
	public HardwareCheckStatus getStatus() {
		return _status;
	}

	public void setStatus(HardwareCheckStatus status) {
		_status = status;
	}

	@Column(nullable = false, length = 20)
	public String getCheckMethod() {
		return _checkMethod;
	}

	public void setCheckMethod(String checkMethod) {
		_checkMethod = checkMethod;
	}

	public String getCheckMessage() {
		return _checkMessage;
	}

	public void setCheckMessage(String checkMessage) {
		_checkMessage = checkMessage;
	}

	@Column(nullable = false)
	public int getCheckTotalPages() {
		return _checkTotalPages;
	}

	public void setCheckTotalPages(int checkTotalPages) {
		_checkTotalPages = checkTotalPages;
	}

	@Transient
	public int getTotalPagesDiff() {
		// A negative measured count gives 0 rather than a difference. For example, a measured
		// count of 1250 against an original of 1200 gives 50, while a measured count of -1 gives 0
		// whatever the original.
		return _checkTotalPages >= 0 ? (_checkTotalPages - _origTotalPages) : 0;
	}

	@Transient
	public int getColorPagesDiff() {
		// Uses the same rule for color pages: a negative measured count yields 0.
		return _checkColorPages >= 0 ? (_checkColorPages - _origColorPages) : 0;
	}

	@Column(nullable = false)
	public int getCheckColorPages() {
		return _checkColorPages;
	}

	public void setCheckColorPages(int checkColorPages) {
		_checkColorPages = checkColorPages;
	}

	@Column(nullable = false)
	public double getCheckCost() {
		return _checkCost;
	}

	public void setCheckCost(double checkCost) {
		_checkCost = checkCost;
	}

	@Column(nullable = false)
	public int getOrigTotalPages() {
		return _origTotalPages;
	}

	public void setOrigTotalPages(int origTotalPages) {
		_origTotalPages = origTotalPages;
	}

	@Column(nullable = false)
	public int getOrigColorPages() {
		return _origColorPages;
	}

	public void setOrigColorPages(int origColorPages) {
		_origColorPages = origColorPages;
	}

	/**
	 * YesNoConverter stores the flag in the column as a Y or N character.
	 */
	@Column(nullable = false)
	@Convert(converter = YesNoConverter.class)
	public boolean isOrigColorPagesEstimated() {
        return _origColorPagesEstimated;
    }

	public void setOrigColorPagesEstimated(boolean origColorPagesEstimated) {
        this._origColorPagesEstimated = origColorPagesEstimated;
    }

	@Column(nullable = false)
	public double getOrigCost() {
		return _origCost;
	}

	public void setOrigCost(double origCost) {
		_origCost = origCost;
	}
	
	/**
	 * Neither adjustment field has a non-null constraint, so both may be null.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getAdjustmentAppliedDate() {
		return _adjustmentAppliedDate;
	}

	public void setAdjustmentAppliedDate(Date adjustmentAppliedDate) {
		_adjustmentAppliedDate = adjustmentAppliedDate;
	}

	public String getAdjustmentAppliedBy() {
		return _adjustmentAppliedBy;
	}

	public void setAdjustmentAppliedBy(String adjustmentAppliedBy) {
		_adjustmentAppliedBy = adjustmentAppliedBy;
	}

	/**
	 * The summary includes the check cost but not the original cost.
	 */
	@Override
	public String toString() {
		// @formatter:off
		return ObjectUtils.createToStringBuilder(this)
				.append("id",					getId())
				.append("status",				_status)
				.append("checkDate",			_checkDate)
				.append("checkMethod",			_checkMethod)
				.append("checkMessage",			_checkMessage)
				.append("checkTotalPages",		_checkTotalPages)
				.append("checkColorPages",		_checkColorPages)
				.append("checkCost",			_checkCost)
				.append("origTotalPages",		_origTotalPages)
				.append("origColorPages",		_origColorPages)
				.append("origColorPagesEstimated",_origColorPagesEstimated)
				.append("adjustmentAppliedDate",_adjustmentAppliedDate)
				.append("adjustmentAppliedBy",	_adjustmentAppliedBy)
				.toString();
		// @formatter:on
	}

}
