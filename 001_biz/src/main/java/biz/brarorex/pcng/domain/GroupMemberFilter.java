/*
 * Holds optional criteria for selecting group members: a group, where null means all users, a
 * balance comparison for an account type, a restricted flag, department, office, an activity date
 * window and a list of user names. Every criterion except the account type uses a nullable wrapper
 * or reference, so null means that criterion is not set. Callers fill the criteria through the
 * setters. toString renders only the group, balance, restricted, department and office criteria
 * into a comma-separated summary; the activity fields and user list never appear in it.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;
import java.util.List;

public class GroupMemberFilter {

	private Group _group;

	/**
	 * Defaults to USER so a balance criterion always has an account type, even when only the
	 * amount is set.
	 */
	private AccountTypeEnum _balanceAccountType = AccountTypeEnum.USER;
	/**
	 * Three states: true means less than, false means more than, and null means equal to the
	 * balance, as toString spells out.
	 */
	private Boolean _balanceLessThan;
	private Double _balance;
	private Boolean _restricted;

	private String _department;
	private String _office;

	private Boolean _hasActivity;
	private Date _minActivityDate;
	private Date _maxActivityDate;

    /**
     * The setter stores the given list reference as is, and the getter returns that same
     * reference.
     */
    private List<String> userList;
	
	public GroupMemberFilter() {
	}
	
	public GroupMemberFilter(Group group) {
		setGroup(group);
	}

	/**
	 * The result for a null group, balance 5.0, balanceLessThan true and restricted false is
	 * "Group: [All Users], Balance (" + account type + ")less than: 5.0, Restricted: No".
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		// The builder is still empty here, so the group part never gets a separator. One of the
		// two branches always writes, so every later part gets a ", " prefix.
		if (getGroup() != null) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			s.append("Group: ").append(getGroup().getDisplayName());
		} else {
			s.append("Group: [All Users]");
		}
		
		if (getBalance() != null) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			s.append("Balance ");
			s.append('(').append(getBalanceAccountType()).append(')');
			if (getBalanceLessThan() != null) {
				// The value is unboxed only after the null check, because null selects the "equal
				// to" wording instead.
				if (getBalanceLessThan()) {
					s.append("less than");
				} else {
					s.append("more than");
				}
			} else {
				s.append("equal to");
			}
			s.append(": ").append(getBalance());
		}
		
		if (getRestricted() != null) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			s.append("Restricted: ");
			// The value is unboxed only after the null check above. A null value leaves the
			// restricted part out entirely.
			s.append(getRestricted() ? "Yes" : "No");
		}
		
		if (getDepartment() != null) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			s.append("Department: ").append(getDepartment());
		}
		
		if (getOffice() != null) {
			if (!s.isEmpty()) {
				s.append(", ");
			}
			s.append("Office: ").append(getOffice());
		}
		
		return s.toString();
	}

	public Group getGroup() {
		return _group;
	}

	public void setGroup(Group group) {
		_group = group;
	}
	
	public AccountTypeEnum getBalanceAccountType() {
		return _balanceAccountType;
	}

	public void setBalanceAccountType(AccountTypeEnum balanceAccountType) {
		_balanceAccountType = balanceAccountType;
	}
	
	public Boolean getBalanceLessThan() {
		return _balanceLessThan;
	}

	public void setBalanceLessThan(Boolean balanceLessThan) {
		_balanceLessThan = balanceLessThan;
	}

	public Double getBalance() {
		return _balance;
	}

	public void setBalance(Double balance) {
		_balance = balance;
	}

	public String getDepartment() {
		return _department;
	}

	public void setDepartment(String department) {
		_department = department;
	}

	public String getOffice() {
		return _office;
	}

	public void setOffice(String office) {
		_office = office;
	}

	public Boolean getRestricted() {
		return _restricted;
	}
	
	public void setRestricted(Boolean restricted) {
		_restricted = restricted;
	}
	
	public void setHasActivity(Boolean hasActivity) {
		_hasActivity = hasActivity;
	}

	public Boolean getHasActivity() {
		return _hasActivity;
	}

	public void setMinActivityDate(Date minActivityDate) {
		_minActivityDate = minActivityDate;
	}

	public Date getMinActivityDate() {
		return _minActivityDate;
	}

	public void setMaxActivityDate(Date maxActivityDate) {
		_maxActivityDate = maxActivityDate;
	}

	public Date getMaxActivityDate() {
		return _maxActivityDate;
	}

    public List<String> getUserList() {
        return userList;
    }

    public void setUserList(List<String> userList) {
        this.userList = userList;
    }
}
