package mobile9.adapter.model;

import java.io.File;

/**
 * One page of the full-screen preview: either a remote low-res preview with its full-size image,
 * or a local file. It is passed to PreviewFragment as JSON, so the local file is kept as its path.
 */
public class PreviewItem {

    private String preview;
    private String fullPreview;
    private String path;

    public PreviewItem(String preview, String fullPreview) {
        this.preview = preview;
        this.fullPreview = fullPreview;
    }

    public PreviewItem(File file) {
        this.path = file.getPath();
    }

    /**
     * Returns null unless this page was built from a local file.
     */
    public File getFile() {
        return path != null ? new File(path) : null;
    }

    public String getPreview() {
        return preview;
    }

    public String getFullPreview() {
        return fullPreview;
    }
}
