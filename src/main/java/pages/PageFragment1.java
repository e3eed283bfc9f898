package pages;

/**
 * Palette page class for pager position 1 (flat colours); PageFragment0 does the work.
 */
public class PageFragment1 extends PageFragment0 {

    public static PageFragment1 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment1(), position, pickedGroup, pickedIndex);
    }
}
