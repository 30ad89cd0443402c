package com.ixlerel.dev14189.app877130;

/**
 * What a metadata task found for a track: a live stream's server statistics and a description
 * (the stream's song title, or a file's own title, artist, album and year). The track info dialog
 * shows only the title for the very {@link #empty()} instance.
 */
public class FileResult {

    private static final FileResult EMPTY = new FileResult("");

    public int currentListeners;
    public int listenerTotal;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /* 1 when the stream's server says it is on the air. */
    public int online;

    private final String description;

    public FileResult(String description) {
        this.description = description != null ? description : "";
    }

    public String getDescription() {
        return description;
    }

    public static FileResult empty() {
        return EMPTY;
    }
}
