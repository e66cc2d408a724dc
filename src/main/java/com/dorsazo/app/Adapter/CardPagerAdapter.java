/*
 * Builds one pager page per CardItem, drawing a QR code and a barcode from the card number. The
 * first page's background depends on the member grade read from shared preferences, and every
 * other page uses the child-card background. instantiateItem adds the page to the container and
 * returns the view itself as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes the same view.
 */
package com.dorsazo.app.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.dorsazo.app.GlobalUtils.BarcodeUtils;
import com.dorsazo.app.GlobalUtils.SharePreferencesUtility;
import com.dorsazo.app.GlobalUtils.SharedFunctions;
import com.dorsazo.app.InfoItem.CardItem;
import com.dorsazo.app.R;

import java.util.ArrayList;

public class CardPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<CardItem> cardNbrArrayList;

    /**
     * The list is held as given, and getCount reads its size on each call.
     */
    public CardPagerAdapter(Context context, ArrayList<CardItem> cardNbrs) {
        super();
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cardNbrArrayList = cardNbrs;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_card_page, container,  false);

        LinearLayout llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
        LinearLayout llFrame = (LinearLayout) itemView.findViewById(R.id.ll_frame);
        TextView categoryView = (TextView) itemView.findViewById(R.id.tv_card_category);
        TextView qrTextView = (TextView) itemView.findViewById(R.id.tv_qr_content);
        ImageView qrCodeView = (ImageView) itemView.findViewById(R.id.iv_card_qrcode);
        ImageView barcodeView = (ImageView) itemView.findViewById(R.id.iv_card_barcode);

        // The same frame drawable is set on every page, whatever its position.
        llFrame.setBackground(mContext.getResources().getDrawable(R.drawable.membercard_frame));

        // The grade is read again each time a page is built. A switch on a null String throws
        // NullPointerException, so this value must be non-null.
        String memberGrade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
        // Position 0 is given the grade-based background: "N" or any unlisted grade gets
        // card_bg_1, "G" gets card_bg_2, and "B" gets card_bg_3.
        if(position == 0) {
            switch (memberGrade) {
                case "N":
                    llBackground.setBackground(mContext.getResources().getDrawable(R.drawable.card_bg_1));
                    break;
                case "G":
                    llBackground.setBackground(mContext.getResources().getDrawable(R.drawable.card_bg_2));
                    break;
                case "B":
                    llBackground.setBackground(mContext.getResources().getDrawable(R.drawable.card_bg_3));
                    break;
                default:
                    llBackground.setBackground(mContext.getResources().getDrawable(R.drawable.card_bg_1));
                    break;
            }
        }
        else{
            llBackground.setBackground(mContext.getResources().getDrawable(R.drawable.card_bg_child));
        }

        String cardNumberOrigin = cardNbrArrayList.get(position).getT029901();
        String cardNbrDisplay =  cardNbrArrayList.get(position).getDisplayCardNbr();
        String cardOwnerName = cardNbrArrayList.get(position).getT029903();
        // A non-empty owner name is appended after a dash, so a category "X" and an owner "Y" give
        // the title "X-Y". A null or empty owner adds nothing.
        if(cardOwnerName == null || cardOwnerName.equals("")){
            cardOwnerName = "";
        }
        else{
            cardOwnerName = "-" + cardOwnerName;
        }
        String cardTitle = cardNbrArrayList.get(position).getT029902() + cardOwnerName;
        categoryView.setText(cardTitle);
        categoryView.setVisibility(View.VISIBLE);

        // Both codes are drawn only for a non-empty card number; otherwise the image views keep
        // what the inflated layout shows. qrTextView still receives the raw value below.
        if((cardNumberOrigin != null && !cardNumberOrigin.equals(""))){
            Bitmap qrCodeBitmap = BarcodeUtils.buildQRcode(mContext, cardNumberOrigin);
            Bitmap barcodeBitmap = BarcodeUtils.buildBarcode(mContext, cardNumberOrigin);
            qrCodeView.setImageBitmap(qrCodeBitmap);
            barcodeView.setImageBitmap(barcodeBitmap);
        }

        qrTextView.setText(cardNumberOrigin);

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem, so the cast requires the root of
        // item_card_page to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return cardNbrArrayList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by their own view, so an identity check is enough.
        return view == object;
    }
}
