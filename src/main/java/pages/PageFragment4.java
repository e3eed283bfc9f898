package pages;

/**
 * Palette page class for pager position 4 (ancient colours); PageFragment0 does the work.
 */
public class PageFragment4 extends PageFragment0 {

    public static PageFragment4 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment4(), position, pickedGroup, pickedIndex);
    }
}
