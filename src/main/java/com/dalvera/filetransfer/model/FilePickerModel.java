/*
 * Holds one file path and its picked flag; the flag starts false and only setSelected changes it.
 */
package com.dalvera.filetransfer.model;

public class FilePickerModel {

    private String file;
    private boolean isSelected = false;

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
