/*
 * Holds one photo path and its picked flag; the flag starts false and only setSelected changes it.
 */
package com.dalvera.filetransfer.model;

public class ImagePickerModel {

    private String photo;
    private boolean isSelected = false;

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
