package data;

import java.io.Serializable;

/**
 * One colouring picture (category and index) with the time its artwork was last saved. It travels
 * between screens as an intent extra, hence Serializable.
 */
public class ColoringCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private PhotoCategory category;
    // 0 until the artwork is saved for the first time
    private long timestamp;

    public ColoringCollection(int index, PhotoCategory category) {
        this.index = index;
        this.category = category;
    }

    public int getIndex() {
        return this.index;
    }

    public PhotoCategory getCategory() {
        return this.category;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setModified(long timestamp) {
        this.timestamp = timestamp;
    }
}
