package pages;

/**
 * Palette page class for pager position 9 (sunset colours); PageFragment0 does the work.
 */
public class PageFragment9 extends PageFragment0 {

    public static PageFragment9 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment9(), position, pickedGroup, pickedIndex);
    }
}
