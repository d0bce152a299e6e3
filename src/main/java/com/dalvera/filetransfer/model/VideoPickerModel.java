/*
 * Holds one video path and its picked flag; the flag starts false and only setSelected changes it.
 */
package com.dalvera.filetransfer.model;

public class VideoPickerModel {

    private String video;
    private boolean isSelected = false;

    public void setVideo(String video) {
        this.video = video;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
