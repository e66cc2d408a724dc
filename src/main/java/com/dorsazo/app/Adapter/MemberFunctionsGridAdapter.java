/*
 * Builds the member-function grid from two parallel resource arrays, page names and icons, plus a
 * caller-supplied list of counts shown as a badge on each cell. Every cell is inflated fresh
 * without reusing convertView, and cells alternate grey and white backgrounds by position.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsazo.app.R;

import java.util.List;

public class MemberFunctionsGridAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater layoutInflater;
    private String[] pageNameArray;
    /**
     * Badge counts by position; it must have at least as many entries as the page-name array, or
     * get(position) throws.
     */
    private List<Integer> mBudgetList;

    public class ViewHolder {
        public ImageView icon;
        public TextView name;
    }

    public MemberFunctionsGridAdapter(Context context,List<Integer> list) {
        initAdapter(context,list);
    }

    private void initAdapter(Context context, List<Integer> list) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);

        pageNameArray = context.getResources().getStringArray(R.array.member_functions_page_name_array);

        mBudgetList = list;
    }

    @Override
    public int getCount() {
        // The grid size comes from the name resource, not from the count list.
        return pageNameArray.length;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; callers work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View converView, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        // convertView is ignored, so each call builds a new cell and the tag holder is never read
        // back here.
        View view = layoutInflater.inflate(R.layout.item_member_functions, viewGroup, false);
        holder.icon = view.findViewById(R.id.iv_item_member_functions);
        holder.name = view.findViewById(R.id.tv_item_member_functions);

        //set budget
        int budget = Math.min(mBudgetList.get(position),9999);
        budget = Math.max(budget,0);
        String storeText = String.valueOf(budget);

        LinearLayout budgetLinearLayout = view.findViewById(R.id.budgetLinearLayout);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) budgetLinearLayout.getLayoutParams();

        float width = Math.max(0,10f);
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, mContext.getResources().getDisplayMetrics());

        // A clamped count of 0 hides the badge container, so zero or negative counts show no
        // badge.
        if(budget <=0){
            budgetLinearLayout.setVisibility(View.GONE);
        }
        else{
            budgetLinearLayout.setVisibility(View.VISIBLE);
        }

        TextView budgetTextView = view.findViewById(R.id.budgtTextView);
        budgetTextView.setText("");

        view.setTag(holder);

        // The icon array must line up with the name array by index; getResourceId returns the -1
        // default when an entry has no resource.
        TypedArray imageArray = mContext.getResources().obtainTypedArray(R.array.member_functions_image_array);
        holder.icon.setImageResource(imageArray.getResourceId(position, -1));
        holder.name.setText(pageNameArray[position]);
        // The TypedArray is recycled after its last read, as the platform requires for obtained
        // typed arrays.
        imageArray.recycle();

        // Even positions get grey and odd ones white, giving striped rows.
        if(position%2 == 0){
            view.setBackgroundColor(Color.parseColor("#EBEBEB"));
        }
        else{
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        return view;
    }
}
