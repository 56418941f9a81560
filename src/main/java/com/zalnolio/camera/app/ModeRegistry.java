package com.zalnolio.camera.app;

import android.content.Intent;

import com.zalnolio.camera.module.CameraModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera modes the app offers, by id, and the one it starts in.
 */
public class ModeRegistry {

    /**
     * A camera mode, which builds its module.
     */
    public abstract static class ModeEntry {
        public abstract int getId();

        public abstract boolean isHidden();

        public abstract String getName();

        public abstract CameraModule createModule(CameraHost host, Intent intent);
    }

    private final List<ModeEntry> entries = new ArrayList<>();
    /**
     * The default stays -1 until setDefaultMode is called.
     */
    private int defaultModeId = -1;

    public void add(ModeEntry entry) {
        // Duplicate ids are not checked, and getModeEntry returns the first entry added.
        entries.add(entry);
    }

    public void setDefaultMode(int modeId) {
        defaultModeId = modeId;
    }

    public int getDefaultModeId() {
        return defaultModeId;
    }

    /**
     * The mode with the id, or null.
     */
    public ModeEntry getModeEntry(int modeId) {
        for (ModeEntry entry : entries) {
            if (entry.getId() == modeId) {
                return entry;
            }
        }
        return null;
    }
}
