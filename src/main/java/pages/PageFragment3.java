package pages;

/**
 * Palette page class for pager position 3 (dreams colours); PageFragment0 does the work.
 */
public class PageFragment3 extends PageFragment0 {

    public static PageFragment3 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment3(), position, pickedGroup, pickedIndex);
    }
}
