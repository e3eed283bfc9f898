package fill;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paint-bucket flood fill of the paint layer, bounded by the opaque pixels of the line art. Fills
 * work on a pixel buffer that commit() copies into the paint bitmap, and each fill remembers the
 * colours it covered so the last one can be reverted (LIFO, paired with the undo stack).
 */
public class FillEngine {

    // Line art pixels with at least this alpha are lines and stop a fill.
    private static final int LINE_ALPHA = 128;

    private Bitmap lineArt;
    private Bitmap paint;
    private int width, height;
    private int[] pixels;       // working copy of the paint layer
    private boolean[] lines;    // line pixels, in paint layer coordinates
    private int[] marks;        // per-pixel visit stamp of traverse()
    private int stamp;
    private int[] region;       // pixel indexes found by the last traverse(), in visit order
    private int[] seeds = new int[4096];
    // Per fill, the colours it covered as (colour, count) runs in visit order.
    private final ArrayList<int[]> history = new ArrayList<int[]>();
    // Rectangle changed since the last commit; empty while dirtyRight < dirtyLeft.
    private int dirtyLeft, dirtyTop, dirtyRight = -1, dirtyBottom = -1;

    private FillEngine() {
    }

    public static FillEngine create() {
        return new FillEngine();
    }

    /** Takes the line art that bounds fills and the paint layer they are poured into. */
    public void setBitmaps(Bitmap lineArt, Bitmap paint) {
        this.lineArt = lineArt;
        this.paint = null;
        adopt(paint);
    }

    /**
     * Fills the region under (x, y) with color and pushes the step on undoStack. A tap on a line
     * pixel (or outside the layer) changes nothing and records nothing.
     */
    public void paintFill(int x, int y, int color, Bitmap paint, List<FillStep> undoStack) {
        if (!adopt(paint) || x < 0 || y < 0 || x >= this.width || y >= this.height
                || this.lines[y * this.width + x]) {
            return;
        }
        int count = traverse(x, y);
        // Run-length encode the covered colours; a region is nearly always one colour.
        int[] runs = new int[8];
        int n = 0;
        for (int i = 0; i < count; i++) {
            int p = this.region[i];
            int old = this.pixels[p];
            if (n > 0 && runs[n - 2] == old) {
                runs[n - 1]++;
            } else {
                if (n == runs.length) {
                    runs = Arrays.copyOf(runs, n * 2);
                }
                runs[n++] = old;
                runs[n++] = 1;
            }
            this.pixels[p] = color;
        }
        this.history.add(Arrays.copyOf(runs, n));
        if (undoStack != null) {
            undoStack.add(new FillStep(x, y, color));
        }
    }

    /**
     * Gives the region of the last fill back its previous colours and pushes the step on
     * redoStack. When undoStack is not null the step is also taken off it.
     */
    public void revertFill(int x, int y, int color, Bitmap paint, List<FillStep> undoStack,
                           List<FillStep> redoStack) {
        if (!adopt(paint) || this.history.isEmpty()) {
            return;
        }
        FillStep step = (undoStack != null && !undoStack.isEmpty())
                ? undoStack.remove(undoStack.size() - 1) : new FillStep(x, y, color);
        int[] runs = this.history.remove(this.history.size() - 1);
        // The line art has not changed, so the region is found again in the same order.
        int count = traverse(step.x, step.y);
        int i = 0;
        for (int r = 0; r < runs.length; r += 2) {
            for (int k = 0; k < runs[r + 1] && i < count; k++) {
                this.pixels[this.region[i++]] = runs[r];
            }
        }
        if (redoStack != null) {
            redoStack.add(step);
        }
    }

    /** Copies the pixels changed since the last commit into the paint bitmap. */
    public void commit() {
        if (this.paint == null || this.dirtyRight < this.dirtyLeft || this.paint.isRecycled()) {
            return;
        }
        this.paint.setPixels(this.pixels, this.dirtyTop * this.width + this.dirtyLeft, this.width,
                this.dirtyLeft, this.dirtyTop,
                this.dirtyRight - this.dirtyLeft + 1, this.dirtyBottom - this.dirtyTop + 1);
        this.dirtyLeft = 0;
        this.dirtyTop = 0;
        this.dirtyRight = -1;
        this.dirtyBottom = -1;
    }

    /** Makes paint the working layer (reading its pixels and the line mask) unless it already is. */
    private boolean adopt(Bitmap paint) {
        if (paint == null || paint.isRecycled()) {
            return false;
        }
        if (paint == this.paint) {
            return true;
        }
        int w = paint.getWidth(), h = paint.getHeight();
        this.paint = paint;
        this.width = w;
        this.height = h;
        this.pixels = new int[w * h];
        paint.getPixels(this.pixels, 0, w, 0, 0, w, h);
        this.lines = new boolean[w * h];
        if (this.lineArt != null && !this.lineArt.isRecycled()) {
            // Nearest line art pixel for each paint pixel (the identity when the sizes match).
            int lw = this.lineArt.getWidth(), lh = this.lineArt.getHeight();
            int[] art = new int[lw * lh];
            this.lineArt.getPixels(art, 0, lw, 0, 0, lw, lh);
            for (int y = 0; y < h; y++) {
                int row = (int) ((long) y * lh / h) * lw;
                for (int x = 0; x < w; x++) {
                    this.lines[y * w + x] = (art[row + (int) ((long) x * lw / w)] >>> 24) >= LINE_ALPHA;
                }
            }
        }
        this.marks = new int[w * h];
        this.stamp = 0;
        this.region = new int[w * h];
        this.history.clear();
        this.dirtyRight = -1;
        this.dirtyBottom = -1;
        return true;
    }

    /**
     * Scanline flood fill from (x, y) over non-line pixels (4-connected). Stores the region in
     * visit order in region[], grows the dirty rectangle and returns the pixel count.
     */
    private int traverse(int x, int y) {
        int w = this.width, h = this.height;
        boolean[] lines = this.lines;
        int[] marks = this.marks;
        if (++this.stamp == 0) {
            // stamp wrapped around: forget all old visits
            Arrays.fill(marks, 0);
            this.stamp = 1;
        }
        int s = this.stamp;
        int count = 0;
        int top = 0;
        this.seeds[top++] = x;
        this.seeds[top++] = y;
        while (top > 0) {
            int sy = this.seeds[--top];
            int sx = this.seeds[--top];
            int row = sy * w;
            if (marks[row + sx] == s || lines[row + sx]) {
                continue;
            }
            // widen the seed to its whole span on this row
            int left = sx, right = sx;
            while (left > 0 && !lines[row + left - 1] && marks[row + left - 1] != s) {
                left--;
            }
            while (right < w - 1 && !lines[row + right + 1] && marks[row + right + 1] != s) {
                right++;
            }
            for (int i = left; i <= right; i++) {
                marks[row + i] = s;
                this.region[count++] = row + i;
            }
            growDirty(left, right, sy);
            // one seed per open run in the rows above and below the span
            for (int ny = sy - 1; ny <= sy + 1; ny += 2) {
                if (ny < 0 || ny >= h) {
                    continue;
                }
                int nrow = ny * w;
                boolean inRun = false;
                for (int i = left; i <= right; i++) {
                    boolean open = !lines[nrow + i] && marks[nrow + i] != s;
                    if (open && !inRun) {
                        if (top + 2 > this.seeds.length) {
                            this.seeds = Arrays.copyOf(this.seeds, this.seeds.length * 2);
                        }
                        this.seeds[top++] = i;
                        this.seeds[top++] = ny;
                    }
                    inRun = open;
                }
            }
        }
        return count;
    }

    private void growDirty(int left, int right, int y) {
        if (this.dirtyRight < this.dirtyLeft) {
            this.dirtyLeft = left;
            this.dirtyRight = right;
            this.dirtyTop = y;
            this.dirtyBottom = y;
            return;
        }
        this.dirtyLeft = Math.min(this.dirtyLeft, left);
        this.dirtyRight = Math.max(this.dirtyRight, right);
        this.dirtyTop = Math.min(this.dirtyTop, y);
        this.dirtyBottom = Math.max(this.dirtyBottom, y);
    }
}
