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
 * Pager of ten fixed pages. Every page is built with the current width and height and the shared
 * size listener.
 */
public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    private int width = 0;
    private int height = 0;

    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    private SizeListener sizeListener;

    public CollectionPagerAdapter(FragmentManager fm, SizeListener sizeListener, int width, int height) {
        super(fm);
        this.sizeListener = sizeListener;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return 10;
    }

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, which is
     * how setSize reaches pages that already exist.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        // Positions 0 to 9 each map to their own page class, and every branch sets the listener
        // right after newInstance.
        if (position == 0) {
            fragment = PageFragment0.newInstance(position, width, height);
            ((PageFragment0)fragment).setSizeListener(sizeListener);
        }
        else if (position == 1) {
            fragment = PageFragment1.newInstance(position, width, height);
            ((PageFragment1)fragment).setSizeListener(sizeListener);
        }
        else if (position == 2) {
            fragment = PageFragment2.newInstance(position, width, height);
            ((PageFragment2)fragment).setSizeListener(sizeListener);
        }
        else if (position == 3) {
            fragment = PageFragment3.newInstance(position, width, height);
            ((PageFragment3)fragment).setSizeListener(sizeListener);
        }
        else if (position == 4) {
            fragment = PageFragment4.newInstance(position, width, height);
            ((PageFragment4)fragment).setSizeListener(sizeListener);
        }
        else if (position == 5) {
            fragment = PageFragment5.newInstance(position, width, height);
            ((PageFragment5)fragment).setSizeListener(sizeListener);
        }
        else if (position == 6) {
            fragment = PageFragment6.newInstance(position, width, height);
            ((PageFragment6)fragment).setSizeListener(sizeListener);
        }
        else if (position == 7) {
            fragment = PageFragment7.newInstance(position, width, height);
            ((PageFragment7)fragment).setSizeListener(sizeListener);
        }
        else if (position == 8) {
            fragment = PageFragment8.newInstance(position, width, height);
            ((PageFragment8)fragment).setSizeListener(sizeListener);
        }
        else if (position == 9) {
            fragment = PageFragment9.newInstance(position, width, height);
            ((PageFragment9)fragment).setSizeListener(sizeListener);
        }
        else {
            // Only reached for positions outside 0 to 9, which getCount never yields. It falls
            // back to the first page class with the raw position.
            fragment = PageFragment0.newInstance(position, width, height);
            ((PageFragment0)fragment).setSizeListener(sizeListener);
        }

        return fragment;
    }

    /**
     * The new size is stored before notifying, so the pages rebuilt by the notify call receive it.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        notifyDataSetChanged();
    }


}
