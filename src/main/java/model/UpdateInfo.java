/*
 * Final fields for one update entry: its title, the installed and offered versions, the note
 * lines, and whether it is a firmware update.
 */
package model;

import java.util.List;

/**
 * One entry of the checkUpdates reply.
 */
public class UpdateInfo {
    public final String title;
    public final String currentVersion;
    public final String newVersion;
    public final List<String> updateNotes;
    public final boolean isFirmwareUpdate;

    public UpdateInfo(String title, String currentVersion, String newVersion, List<String> updateNotes,
                      boolean isFirmwareUpdate) {
        this.title = title;
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        this.updateNotes = updateNotes;
        this.isFirmwareUpdate = isFirmwareUpdate;
    }
}
