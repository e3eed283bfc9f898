package pages;

/**
 * Palette page class for pager position 6 (beach colours); PageFragment0 does the work.
 */
public class PageFragment6 extends PageFragment0 {

    public static PageFragment6 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment6(), position, pickedGroup, pickedIndex);
    }
}
