/*
 * Immutable, serializable phonebook entry holding a name, a company and a fax number, plus flags
 * for whether the entry is shared and whether it is a group.
 */
package com.papercut.server.lang.scan.fax;

import java.io.Serializable;

/**
 * An entry of a fax provider's phonebook.
 */
public class FaxContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String company;
    private final String faxNumber;
    private final boolean shared;
    private final boolean group;

    public FaxContact(String name, String company, String faxNumber, boolean shared, boolean group) {
        this.name = name;
        this.company = company;
        this.faxNumber = faxNumber;
        this.shared = shared;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "FaxContact[" + name + ", " + company + ", " + faxNumber + "]";
    }
}
