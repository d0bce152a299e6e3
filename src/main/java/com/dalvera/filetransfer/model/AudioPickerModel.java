/*
 * Holds one audio string and a selection flag that stays false until setSelected changes it, with
 * plain getters and setters.
 */
package com.dalvera.filetransfer.model;

public class AudioPickerModel {

    private String audio;
    private boolean isSelected = false;

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
