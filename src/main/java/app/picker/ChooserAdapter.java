/*
 * Turns one photo category into a flat list of rows for a RecyclerView, mixing section headers
 * with picture rows. Each picture row is bound to its bundled drawable and, when a saved copy
 * exists, to a saved image drawn over it. buildItems builds the list from the current category,
 * both at construction and in refresh; refresh also swaps the context and listener and then
 * notifies the view so every row rebinds. getItemViewType maps header rows to type 2 and all other
 * rows to type 0, and onCreateViewHolder inflates the matching layout. A tap on a picture row
 * hands that row's ColoringCollection to the listener.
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

import java.io.File;
import java.util.ArrayList;

public class ChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the picture of the tapped row; header rows never call it because only picture rows
     * get a click handler.
     */
    public interface OnChooserItemListener {
        void onItemSelected(data.ColoringCollection photo);
    }

    private Context context;
    private OnChooserItemListener listener;

    public enum ItemType {
        ITEM,
        SECTION
    }

    /**
     * One list row: a picture row carries a ColoringCollection and a section index of -1, while a
     * header row carries only its section index and leaves photo null.
     */
    public class ChooserItem {

        private ItemType type;
        private data.ColoringCollection photo;
        private int sectionIndex;

        public ChooserItem(int index, data.PhotoCategory category) {
            this.photo = new data.ColoringCollection(index, category);
            this.sectionIndex = -1;
            this.type = ItemType.ITEM;
        }

        /**
         * Header rows keep photo null, so getPhoto must only be called on rows whose type is ITEM.
         */
        public ChooserItem(int sectionIndex) {
            this.type = ItemType.SECTION;
            this.sectionIndex = sectionIndex;
        }

        public data.ColoringCollection getPhoto() {
            return this.photo;
        }

        public int getSectionIndex() {
            return this.sectionIndex;
        }

        public ItemType getType() {
            return this.type;
        }
    }

    private data.PhotoCategory collection;
    private ArrayList<ChooserItem> items;

    public ChooserAdapter(Context context, OnChooserItemListener listener, data.PhotoCategory collection) {

        this.context = context;
        this.listener = listener;
        this.collection = collection;

        buildItems();
    }

    /**
     * Always replaces the list with a new one. Only FLORAS adds rows: header 1 followed by
     * pictures 0 through 16, 18 rows in all. Any other category leaves the list empty, and
     * getItemCount then returns 0.
     */
    private void buildItems() {

        this.items = new ArrayList<>();

        switch(this.collection) {

            case FLORAS:
                this.items.add(new ChooserItem(1));
                this.items.add(new ChooserItem(0, this.collection));
                this.items.add(new ChooserItem(1, this.collection));
                this.items.add(new ChooserItem(2, this.collection));
                this.items.add(new ChooserItem(3, this.collection));
                this.items.add(new ChooserItem(4, this.collection));

                this.items.add(new ChooserItem(5, this.collection));
                this.items.add(new ChooserItem(6, this.collection));
                this.items.add(new ChooserItem(7, this.collection));
                this.items.add(new ChooserItem(8, this.collection));
                this.items.add(new ChooserItem(9, this.collection));

                this.items.add(new ChooserItem(10, this.collection));
                this.items.add(new ChooserItem(11, this.collection));
                this.items.add(new ChooserItem(12, this.collection));
                this.items.add(new ChooserItem(13, this.collection));
                this.items.add(new ChooserItem(14, this.collection));

                this.items.add(new ChooserItem(15, this.collection));
                this.items.add(new ChooserItem(16, this.collection));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // A null list or a position past the end falls back to the picture type 0, and only
        // SECTION rows return 2; both values must stay in step with onCreateViewHolder.
        if(this.items == null || this.items.size() <= position || this.items.get(position).getType() != ItemType.SECTION) {
            return 0;
        }
        else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0) {
            return new ChooserItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_collections_chooser_item, parent, false));
        }
        else if(viewType == 2) {
            return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_collections_chooser_section, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder!= null) {

            if(holder instanceof ChooserItemViewHolder) {

                ChooserItemViewHolder itemHolder = (ChooserItemViewHolder)holder;

                // 再利用されたビューの画像をここで消す
                // Cancelling its pending saved-image load keeps the last picture's image off it.
                Glide.with(this.context).clear(itemHolder.bitmapView);
                // Resetting both the resource and the bitmap leaves the overlay blank until this
                // row's own saved image, if any, finishes loading.
                itemHolder.bitmapView.setImageResource(0);
                itemHolder.bitmapView.setImageBitmap(null);

                // The bundled drawable is looked up by the name ArtworkFileStore gives for this
                // picture; getIdentifier returns 0 when no drawable has that name.
                Glide.with(this.context).load(this.context.getResources().getIdentifier(data.ArtworkFileStore.getDrawableName(this.items.get(position).getPhoto()), "drawable", this.context.getPackageName())).centerCrop().into(itemHolder.imageView);

                itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (listener != null) {
                            // Uses the position captured at bind time and looks the item up again
                            // only when the row is tapped.
                            listener.onItemSelected(items.get(position).getPhoto());
                        }
                    }
                });

                // A non-null result marks a picture with a saved record; that record's timestamp
                // feeds the Glide signature below.
                data.ColoringCollection collection = data.ArtworkFileStore.findSaved(this.context, this.items.get(position).getPhoto());
                if(collection != null) {

                    String file = data.ArtworkFileStore.getFileName(this.items.get(position).getPhoto());

                    File dir = new File(this.context.getFilesDir(), "images");
                    if(!dir.exists()) {
                        // Creates files/images on first use; the saved file is then looked up
                        // inside that directory.
                        dir.mkdirs();
                    }

                    File myImageFile = new File(dir, file );
                    if(myImageFile.exists()) {
                        // The signature joins the file name with the record's timestamp. A picture
                        // saved again with timestamp 8 instead of 7 therefore gets a new Glide
                        // cache key, and the fresh file is decoded instead of the old cached
                        // bitmap.
                        Glide.with(this.context).load(myImageFile).signature(new ObjectKey(file + collection.getTimestamp())).centerCrop().into(itemHolder.bitmapView);
                    }
                }
            }
            else if(holder instanceof SectionViewHolder) {

                SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                // Header text is the localized collection label, a space, and the section index,
                // so the FLORAS header reads as that label followed by 1.
                sectionHolder.titleView.setText(this.context.getString(R.string.collection) + " " + this.items.get(position).getSectionIndex());
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Order matters: the list is rebuilt for the new category before notifyDataSetChanged, so the
     * rebinding rows read the new items.
     */
    public void refresh(Context context, OnChooserItemListener listener, data.PhotoCategory collection) {

        this.context = context;
        this.listener = listener;

        this.collection = collection;
        buildItems();

        notifyDataSetChanged();
    }

    public static class ChooserItemViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootView;
        public TextView textView;

        public ImageView imageView;
        public ImageView selectorView;

        public ImageView bitmapView;

        public ChooserItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            textView = itemView.findViewById(R.id.text_view);
            imageView = itemView.findViewById(R.id.image_view);
            selectorView = itemView.findViewById(R.id.view_selector);

            bitmapView = itemView.findViewById(R.id.image_view_bitmap);
        }
    }
}
