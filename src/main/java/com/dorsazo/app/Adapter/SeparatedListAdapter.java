package com.dorsazo.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsazo.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * List of sections, each a header row followed by the rows of the adapter given to addSection.
 * Sections keep the order they were added in. The header shows the section title (hidden when
 * empty) and the column titles of the subclass, each as wide as its weight, like the row's columns. Header rows are not enabled, so a click never
 * lands on them, and every row after the first header is one position behind its data index.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    protected Context mContext;
    private LayoutInflater inflater;
    private String[] columnTitles;
    private int[] columnWeights;

    /**
     * Keyed by section title, so adding a second section with the same title replaces the first.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<>();

    /**
     * columnWeights pairs with columnTitles by index. Both may be null for a header without column
     * titles.
     */
    public SeparatedListAdapter(Context context, String[] columnTitles, int[] columnWeights) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.columnTitles = columnTitles;
        this.columnWeights = columnWeights;
    }

    public void addSection(String section, Adapter adapter) {
        this.sections.put(section, adapter);
    }

    /**
     * The text shown in the header of a section. By default it is the section's own title.
     */
    protected String getHeaderTitle(String section) {
        return section;
    }

    public class ViewHolder {
        public TextView titleView;
    }

    @Override
    public Object getItem(int position) {
        for (String section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // The header is the first position of each section, and its item is the title.
            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        // One extra row per section for its header.
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // The header type plus every type of every section, so recycled rows never cross
        // sections of different layouts.
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (String section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (String section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return getHeaderView(section, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
        }
        return null;
    }

    private View getHeaderView(String section, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // The column titles are the same for every header of this adapter, so they are added only
        // when a header row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_separated_list_header, parent, false);
            holder.titleView = view.findViewById(R.id.tv_separated_list_header_title);

            LinearLayout columnsLayout = view.findViewById(R.id.ll_separated_list_header_columns);
            if (columnTitles == null || columnTitles.length == 0) {
                columnsLayout.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < columnTitles.length; i++) {
                    TextView columnView = new TextView(mContext);
                    columnView.setText(columnTitles[i]);
                    columnView.setTextColor(0xFF555555);
                    columnView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, columnWeights[i]));
                    columnsLayout.addView(columnView);
                }
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        String title = getHeaderTitle(section);
        // An empty title hides the title line and leaves only the column titles.
        if (title == null || title.equals("")) {
            holder.titleView.setText("");
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setText(title);
            holder.titleView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
