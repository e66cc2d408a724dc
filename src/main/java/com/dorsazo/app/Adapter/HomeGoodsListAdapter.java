package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.InfoItem.HomeItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

/**
 * Horizontal strip of goods on the home page: image, title and two content lines per HomeItem. A
 * tap is handed to the listener with the item position.
 */
public class HomeGoodsListAdapter extends RecyclerView.Adapter<HomeGoodsListAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<HomeItem> arrayList;
    private LayoutInflater inflater;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public HomeGoodsListAdapter(Context context, ArrayList<HomeItem> list) {
        mContext = context;
        inflater  = LayoutInflater.from(context);
        arrayList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView content1View;
        public TextView content2View;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.iv_home_goods_image);
            titleView = view.findViewById(R.id.tv_home_goods_title);
            content1View = view.findViewById(R.id.tv_home_goods_content_1);
            content2View = view.findViewById(R.id.tv_home_goods_content_2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_home_goods_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HomeItem item = arrayList.get(position);
        Glide.with(mContext).load(item.getImageUrl()).into(holder.imageView);
        holder.titleView.setText(item.getTitle());
        holder.content1View.setText(item.getContent1());
        holder.content2View.setText(item.getContent2());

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
