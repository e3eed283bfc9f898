package fill;

/**
 * One paint-bucket fill as kept on the undo and redo stacks: the tapped pixel of the paint layer
 * and the colour that was poured there.
 */
public class FillStep {

    public int x, y, color;

    public FillStep(int x, int y, int color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }
}
