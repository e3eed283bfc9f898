package pages;

/**
 * Palette page class for pager position 7 (metal colours); PageFragment0 does the work.
 */
public class PageFragment7 extends PageFragment0 {

    public static PageFragment7 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment7(), position, pickedGroup, pickedIndex);
    }
}
