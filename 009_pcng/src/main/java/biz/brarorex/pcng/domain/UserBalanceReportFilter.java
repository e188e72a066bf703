/*
 * Plain holder for the criteria of a user balance report: one group name and lists of departments
 * and offices. Lists are stored as the references passed in, without copying or checks, and fields
 * left unset stay null.
 */
package biz.brarorex.pcng.domain;

import java.util.List;

public class UserBalanceReportFilter {

    private String _groupName;

    private List<String> _departmentList;

    private List<String> _officeList;

    public void setGroupName(String groupName) {
        _groupName = groupName;
    }

    public String getGroupName() {
        return _groupName;
    }

    public List<String> getDepartmentList() {
        return _departmentList;
    }

    public void setDepartmentList(List<String> departmentList) {
        this._departmentList = departmentList;
    }

    public List<String> getOfficeList() {
        return _officeList;
    }

    public void setOfficeList(List<String> officeList) {
        this._officeList = officeList;
    }

}
