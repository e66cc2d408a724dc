/*
 * Base RecyclerView adapter for strips on the home page. onCreateViewHolder inflates rowLayout(),
 * and the holder finds imageId() inside it. onBindViewHolder then loads the item's image with
 * Glide, calls bindTexts for any text views and sets the click handler. Subclasses change the row
 * by overriding these three hooks, and the hooks must agree, because the holder looks up imageId()
 * inside the layout that rowLayout() inflates. Taps go to the listener given to
 * setOnItemClickListener, if one is set.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.InfoItem.HomeItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Horizontal strip of brand images on the home page, one per HomeItem. A tap is handed to the
 * listener with the item position.
 */
public class HomeFloorListAdapter extends RecyclerView.Adapter<HomeFloorListAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<HomeItem> arrayList;
    private LayoutInflater inflater;
    /**
     * Null until setOnItemClickListener is called; a tap with no listener does nothing.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public HomeFloorListAdapter(Context context, ArrayList<HomeItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            // The id is looked up once per holder; if it is not inside the layout from
            // rowLayout(), imageView is null.
            imageView = view.findViewById(imageId());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(rowLayout(), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HomeItem item = arrayList.get(position);
        Glide.with(mContext).load(item.getImageUrl()).into(holder.imageView);
        // Runs after the image load, so subclasses only add text; the base version does nothing.
        bindTexts(holder.itemView, item);

        // A new listener is set on each bind and replaces the one from the holder's earlier
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at tap time, not the one bound earlier, so the index
                    // stays right after items move. It is RecyclerView.NO_POSITION if the holder
                    // is no longer bound.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    /** The row layout and its image view. */
    protected int rowLayout() {
        return R.layout.item_home_floor_row;
    }

    /**
     * Must name an ImageView inside the layout returned by rowLayout().
     */
    protected int imageId() {
        return R.id.iv_home_floor_image;
    }

    /** Binds a row's texts beside its image; the brand strip shows the image only. */
    protected void bindTexts(View row, HomeItem item) {
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
