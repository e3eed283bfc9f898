package pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.picker.CollectionPagerAdapter;

import com.norlalor.peppo8.view.SquareView;

import java.util.List;

import palette.PaletteData;

/**
 * One palette page: a grid of the swatches of one colour group (the page position). The picked
 * swatch gets a thick dark frame, other light swatches a thin grey outline, and a tap reports
 * (group, index) to the swatch listener.
 */
public class PageFragment0 extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_PICKED_GROUP = "picked_group";
    private static final String ARG_PICKED_INDEX = "picked_index";
    private static final int COLUMNS = 6;

    private CollectionPagerAdapter.SizeListener swatchListener;

    public static PageFragment0 newInstance(int position, int pickedGroup, int pickedIndex) {
        return withArguments(new PageFragment0(), position, pickedGroup, pickedIndex);
    }

    /** Shared by every page class's newInstance: puts the three values into the arguments. */
    protected static <T extends PageFragment0> T withArguments(T fragment, int position, int pickedGroup, int pickedIndex) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_PICKED_GROUP, pickedGroup);
        args.putInt(ARG_PICKED_INDEX, pickedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    // Not kept across recreation: a page restored by the pager has no listener until the adapter
    // builds it again, and its taps are ignored meanwhile.
    public void setSwatchListener(CollectionPagerAdapter.SizeListener swatchListener) {
        this.swatchListener = swatchListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int group = args.getInt(ARG_POSITION);
        int pickedGroup = args.getInt(ARG_PICKED_GROUP);
        int pickedIndex = args.getInt(ARG_PICKED_INDEX);
        List<String> colors = PaletteData.colors(group);
        List<Boolean> lights = PaletteData.lights(group);

        Context context = inflater.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int margin = Math.round(4 * density);

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        // The last row is padded with empty cells so every swatch has the same size.
        int cells = (colors.size() + COLUMNS - 1) / COLUMNS * COLUMNS;
        for (int i = 0; i < cells; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Equal weights share the row width; SquareView makes each cell as tall as it is wide.
            SquareView swatch = new SquareView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
            if (i >= colors.size()) {
                continue;
            }

            boolean picked = group == pickedGroup && i == pickedIndex;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(colors.get(i)));
            shape.setCornerRadius(margin);
            if (picked) {
                shape.setStroke(margin, 0xFF333333);
            } else if (lights.get(i)) {
                shape.setStroke(Math.max(1, Math.round(density)), 0xFFBDBDBD);
            }
            swatch.setBackground(shape);
            swatch.setSelected(picked);
            swatch.setTag(group + ":" + i);

            final int index = i;
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (swatchListener != null) {
                        swatchListener.onSwatchPicked(group, index);
                    }
                }
            });
        }

        // Scrolls when the panel is shorter than the grid.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        return scroll;
    }
}
