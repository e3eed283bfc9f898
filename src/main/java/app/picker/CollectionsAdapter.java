/*
 * Shows the photo categories as tiles in a RecyclerView and reports the category of a tapped tile
 * to the listener. Each tile's look comes from the resource ids stored in a CollectionItem, which
 * are resolved against the current context at bind time. populateItems fills the list at
 * construction with a single FLORAS entry. Every position uses one view type and one layout.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norlalor.peppo8.R;
import com.norlalor.peppo8.view.SquareView;

import java.util.ArrayList;

public class CollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnCollectionClickListener {
        void onCollectionSelected(data.PhotoCategory category);
    }

    private Context context;
    private OnCollectionClickListener listener;

    /**
     * Holds resource ids rather than loaded resources: the selector background, tile image, title
     * string and title color, plus the category a tap reports.
     */
    public class CollectionItem {

        int selectorDrawable;
        int imageDrawable;
        int titleRes;
        int colorRes;
        data.PhotoCategory category;

        public CollectionItem(int selectorDrawable, int imageDrawable, int titleRes, int colorRes, data.PhotoCategory category) {
            this.selectorDrawable = selectorDrawable;
            this.imageDrawable = imageDrawable;
            this.titleRes = titleRes;
            this.colorRes = colorRes;
            this.category = category;
        }
    }

    private ArrayList<CollectionItem> items;

    public CollectionsAdapter(Context context, OnCollectionClickListener listener) {
        this.context = context;
        this.listener = listener;

        populateItems();
    }

    public static class CollectionViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootView;
        public TextView titleView;

        public ImageView imageView;
        public SquareView selectorView;

        public CollectionViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            titleView = itemView.findViewById(R.id.text_view);
            imageView = itemView.findViewById(R.id.image_view);
            selectorView = itemView.findViewById(R.id.view_selector);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Only one view type exists, so onCreateViewHolder ignores viewType and always inflates
        // the tile layout.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CollectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_collections_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof CollectionViewHolder) {
            CollectionViewHolder viewHolder = (CollectionViewHolder)holder;
            // The click handler captures the bound position and looks the item up only when the
            // tile is tapped.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(listener != null) {
                        listener.onCollectionSelected(items.get(position).category);
                    }
                }
            });

            // The title is uppercased by the default locale's rules, because toUpperCase is called
            // with no argument.
            viewHolder.titleView.setText(context.getString(items.get(position).titleRes).toUpperCase());
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, items.get(position).colorRes));

            viewHolder.selectorView.setBackground(ContextCompat.getDrawable(context, items.get(position).selectorDrawable));
            viewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(context, items.get(position).imageDrawable));
        }
    }

    @Override
    public int getItemCount() {
        // The constructor sets items through populateItems, so the list is never null here.
        return items.size();
    }

    /**
     * Replaces the list rather than appending to it. A caller that runs this after construction
     * also has to notify the adapter, since this method does not.
     */
    public void populateItems() {

        items = new ArrayList<>();
        items.add(new CollectionItem(R.drawable.selector_square_floras, R.drawable.collections_floras, R.string.category_floras, R.color.selector_collections_floras, data.PhotoCategory.FLORAS));
    }
}
