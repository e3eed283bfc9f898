package pages;

/**
 * Palette page class for pager position 2 (stone colours); PageFragment0 does the work.
 */
public class PageFragment2 extends PageFragment0 {

    public static PageFragment2 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment2(), position, pickedGroup, pickedIndex);
    }
}
