package pages;

/**
 * Palette page class for pager position 5 (flowers colours); PageFragment0 does the work.
 */
public class PageFragment5 extends PageFragment0 {

    public static PageFragment5 newInstance(int position, int width, int height) {
        return withArguments(new PageFragment5(), position, width, height);
    }
}
