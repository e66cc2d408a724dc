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
            imageView = view.findViewById(R.id.iv_home_floor_image);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_home_floor_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HomeItem item = arrayList.get(position);
        Glide.with(mContext).load(item.getImageUrl()).into(holder.imageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
