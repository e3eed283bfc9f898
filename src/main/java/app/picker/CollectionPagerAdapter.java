/*
 * Feeds a state-saving fragment pager ten pages, and each position from 0 to 9 is built from its
 * own page fragment class. The picked group and index are read only when a page is created. They
 * therefore reach pages through getItem, and after a change through the full rebuild that
 * setPickedSwatch triggers. The same listener instance is handed to every page.
 */
package app.picker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import pages.PageFragment0;
import pages.PageFragment1;
import pages.PageFragment2;
import pages.PageFragment3;
import pages.PageFragment4;
import pages.PageFragment5;
import pages.PageFragment6;
import pages.PageFragment7;
import pages.PageFragment8;
import pages.PageFragment9;

/**
 * Pager of ten fixed pages. Every page is built with the current picked swatch (group and index)
 * and the shared swatch listener.
 */
public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The default 0 values are overwritten by the constructor, and afterwards both fields change
     * only through setPickedSwatch.
     */
    private int pickedGroup = 0;
    private int pickedIndex = 0;

    /**
     * Callback type handed unchanged to every page through setSwatchListener; this adapter itself
     * never calls it.
     */
    public interface SizeListener {
        void onSwatchPicked(int group, int index);
    }

    private SizeListener swatchListener;

    public CollectionPagerAdapter(FragmentManager fm, SizeListener swatchListener, int pickedGroup, int pickedIndex) {
        super(fm);
        this.swatchListener = swatchListener;
        this.pickedGroup = pickedGroup;
        this.pickedIndex = pickedIndex;
    }

    @Override
    public int getCount() {
        // Must match the position branches in getItem, which cover 0 through 9.
        return 10;
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, which is
     * how setPickedSwatch reaches pages that already exist.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        // Each page receives its own position along with the current pick, and the listener is set
        // on the new instance right after it is created.
        if (position == 0) {
            fragment = PageFragment0.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment0)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 1) {
            fragment = PageFragment1.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment1)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 2) {
            fragment = PageFragment2.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment2)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 3) {
            fragment = PageFragment3.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment3)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 4) {
            fragment = PageFragment4.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment4)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 5) {
            fragment = PageFragment5.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment5)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 6) {
            fragment = PageFragment6.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment6)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 7) {
            fragment = PageFragment7.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment7)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 8) {
            fragment = PageFragment8.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment8)fragment).setSwatchListener(swatchListener);
        }
        else if (position == 9) {
            fragment = PageFragment9.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment9)fragment).setSwatchListener(swatchListener);
        }
        else {
            // Reached only for positions outside 0 to 9, which getCount never yields; such a
            // position still gets a page 0 instance carrying that position.
            fragment = PageFragment0.newInstance(position, pickedGroup, pickedIndex);
            ((PageFragment0)fragment).setSwatchListener(swatchListener);
        }

        return fragment;
    }

    /**
     * The new swatch is stored before notifying, so the pages rebuilt by the notify call receive it.
     */
    public void setPickedSwatch(int pickedGroup, int pickedIndex) {
        this.pickedGroup = pickedGroup;
        this.pickedIndex = pickedIndex;
        notifyDataSetChanged();
    }


}
