/*
 * Lists the artworks returned by GalleryArtworkStore, newest timestamp first, and binds each row
 * to its bundled drawable with any saved image file drawn over it. loadItems reloads and re-sorts
 * the list. The constructor, changeContext and attach all call it, and the last two then notify
 * the view so every row rebinds. Tapping a row hands that ColoringCollection to the listener.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.norlalor.peppo8.R;
import com.norlalor.peppo8.view.SquareView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnGalleryItemListener {
        void onItemSelected(data.ColoringCollection item);
    }

    private Context context;
    private OnGalleryItemListener listener;

    /**
     * Kept sorted by descending timestamp, and adapter positions index straight into it.
     */
    private ArrayList<data.ColoringCollection> items;

    public GalleryAdapter(Context context, OnGalleryItemListener listener) {
        this.context = context;
        this.listener = listener;

        loadItems();
    }

    /**
     * Keeps the current listener; only the context changes before the reload.
     */
    public void changeContext(Context context) {
        this.context = context;
        loadItems();
        this.notifyDataSetChanged();
    }

    public void attach(Context context, OnGalleryItemListener listener) {

        this.context = context;
        this.listener = listener;

        loadItems();
        this.notifyDataSetChanged();
    }

    private void loadItems() {

        // Copies the loaded map's values into a new list; sortItems then replaces whatever order
        // the map had.
        this.items = new ArrayList<data.ColoringCollection>(data.GalleryArtworkStore.loadAll(this.context).values());
        sortItems();
    }

    private void sortItems() {

        if(this.items != null) {
            // Sorts by descending timestamp. For timestamps 20 and 10, compare(20, 10) returns -1,
            // so 20 sorts first. Equal timestamps return 0 and, since Collections.sort is stable,
            // keep the order they had among the map's values.
            Collections.sort(this.items, new Comparator<data.ColoringCollection>() {
                public int compare(data.ColoringCollection first, data.ColoringCollection last) {
                    if(first.getTimestamp() == last.getTimestamp()) {
                        return 0;
                    }
                    else {
                        if(first.getTimestamp() > last.getTimestamp()) {
                            return -1;
                        }
                        else {
                            return 1;
                        }
                    }
                }
            });
        }
    }

    public static class GalleryViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootView;
        public TextView textView;

        public ImageView imageView;
        public SquareView selectorView;

        public ImageView bitmapView;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            textView = itemView.findViewById(R.id.text_view);
            imageView = itemView.findViewById(R.id.image_view);
            selectorView = itemView.findViewById(R.id.view_selector);

            bitmapView = itemView.findViewById(R.id.image_view_bitmap);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // There is a single view type, so onCreateViewHolder always inflates the gallery item
        // layout.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GalleryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder != null) {

            if(holder instanceof GalleryViewHolder) {
                GalleryViewHolder itemHolder = (GalleryViewHolder)holder;

                // Drops any drawable left on the base image before the new Glide load starts.
                itemHolder.imageView.setImageResource(0);

                // The bundled drawable is found by the name ArtworkFileStore derives from this
                // artwork; getIdentifier returns 0 when no drawable has that name.
                Glide.with(this.context).load(this.context.getResources().getIdentifier(data.ArtworkFileStore.getDrawableName(this.items.get(position)), "drawable", this.context.getPackageName())).centerCrop().into(itemHolder.imageView);

                // The click handler captures the bound position and reads the item only when the
                // row is tapped.
                itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(listener != null) {
                            listener.onItemSelected(items.get(position));
                        }
                    }
                });

                // Cleared even when no saved file exists, and its pending load cancelled, so a
                // recycled row never keeps or later gets another artwork's saved image.
                Glide.with(this.context).clear(itemHolder.bitmapView);
                itemHolder.bitmapView.setImageResource(0);
                // The saved file name comes from GalleryArtworkStore and is resolved under
                // files/images, which is created on first use.
                String file = data.GalleryArtworkStore.getFileName(this.items.get(position));

                File dir = new File(this.context.getFilesDir(), "images");
                if(!dir.exists()) {
                    dir.mkdirs();
                }

                File myImageFile = new File(dir, file);
                if(myImageFile.exists()) {
                    // The signature adds the artwork's timestamp to the file name. An image saved
                    // again with a newer timestamp therefore gets a new Glide cache key and is
                    // decoded fresh instead of coming from the cache.
                    Glide.with(this.context).load(myImageFile).signature(new ObjectKey(file + this.items.get(position).getTimestamp())).centerCrop().into(itemHolder.bitmapView);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The constructor sets items through loadItems, so the list is never null here.
        return items.size();
    }
}
