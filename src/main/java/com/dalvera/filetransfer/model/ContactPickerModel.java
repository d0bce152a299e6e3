package com.dalvera.filetransfer.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable because the picked contacts travel to ContactSendActivity and ContactTransferService
 * in an intent extra. Two entries with the same name and number are equal, so ContactsAdapter can
 * refuse a duplicate.
 */
public class ContactPickerModel implements Serializable {

    private int contactId;
    private String contactName;
    private String contactNumber;
    private boolean isSelected = false;

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactPickerModel)) return false;
        ContactPickerModel other = (ContactPickerModel) o;
        // contactId and isSelected take no part, so the same name and number under two ids are
        // equal. Objects.equals lets either field be null.
        return Objects.equals(contactName, other.contactName) && Objects.equals(contactNumber, other.contactNumber);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, as hash-based sets and maps require.
        return Objects.hash(contactName, contactNumber);
    }
}
