package com.dorsazo.app.Adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Shows one cell per dining purpose, as the eating-time grid shows its slots; the cell at the
 * selected position is shown selected (-1: none).
 */
public class RestaurantDiningPurposeGridAdapter extends RestaurantEatTimeGridAdapter {

    public RestaurantDiningPurposeGridAdapter(Context context, ArrayList<String> list, int selected) {
        super(context, list, selected);
    }
}
