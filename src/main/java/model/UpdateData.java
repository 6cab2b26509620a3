package model;

import java.io.Serializable;

/**
 * What the update check found for the drive's firmware (FWUP), bridge board (BB) and shadow area
 * (SAREA), handed to the firmware service in an Intent extra. The versions are the server's, sent
 * back as the release each download asks for.
 */
public class UpdateData implements Serializable {
    private boolean firmwareChanged;
    private boolean bbChanged;
    private boolean sareaChanged;
    private String latestFw = "";
    private String bbVersion = "";
    private String sareaVersion = "";

    public void setFirmwareChanged(boolean changed) {
        firmwareChanged = changed;
    }

    public void setBbChanged(boolean changed) {
        bbChanged = changed;
    }

    public void setSareaChanged(boolean changed) {
        sareaChanged = changed;
    }

    public boolean hasFwUpdate() {
        return firmwareChanged;
    }

    public boolean hasBbUpdate() {
        return bbChanged;
    }

    public boolean hasSareaUpdate() {
        return sareaChanged;
    }

    public boolean hasUpdate() {
        return firmwareChanged || bbChanged || sareaChanged;
    }

    public void setLatestFw(String latestFw) {
        this.latestFw = latestFw;
    }

    public String getLatestFw() {
        return latestFw;
    }

    public void setBbVersion(String bbVersion) {
        this.bbVersion = bbVersion;
    }

    public String getBbRelease() {
        return bbVersion;
    }

    public void setSareaVersion(String sareaVersion) {
        this.sareaVersion = sareaVersion;
    }

    public String getSareaRelease() {
        return sareaVersion;
    }
}
