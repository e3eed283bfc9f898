package pages;

/**
 * Palette page class for pager position 8 (glass colours); PageFragment0 does the work.
 */
public class PageFragment8 extends PageFragment0 {

    public static PageFragment8 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment8(), position, pickedGroup, pickedIndex);
    }
}
