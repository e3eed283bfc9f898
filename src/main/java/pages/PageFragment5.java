package pages;

/**
 * Palette page class for pager position 5 (flowers colours); PageFragment0 does the work.
 */
public class PageFragment5 extends PageFragment0 {

    public static PageFragment5 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment5(), position, pickedGroup, pickedIndex);
    }
}
