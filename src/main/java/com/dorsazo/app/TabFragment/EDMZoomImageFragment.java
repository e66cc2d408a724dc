/*
 * Shows one EDM image with pinch zoom through PhotoViewAttacher, a row of thumbnails below it, and
 * a WebView for an EC page opened by a button. onCreateView reads the image URL, an EC URL, the
 * list of image strings and the EDMInfoItem from the arguments, and builds one clickable cell per
 * list entry. Tapping a cell loads its image into the large view, highlights the cell and sets
 * clickUrl, which decides whether tv_go_to_ec is shown. MyOnClickListener loads clickUrl into the
 * WebView through LoginECByToken and hides ll_main_page. WebViewClientForLine and a chrome client
 * decide how links and new windows open.
 */
package com.dorsazo.app.TabFragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsazo.app.BaseView.BaseFragment;
import com.dorsazo.app.GlobalUtils.LoginECByToken;
import com.dorsazo.app.GlobalUtils.StringParser;
import com.dorsazo.app.InfoItem.EDMInfoItem;
import com.dorsazo.app.R;

import java.net.URISyntaxException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EDMZoomImageFragment extends BaseFragment{
    private Context mContext;
    private PhotoViewAttacher mAttacher;
    /**
     * The cell highlighted last, so the next tap can restore its background and 5 px padding.
     */
    private View lastView;
    /**
     * Shared by the thumbnail taps, the initial EC URL and MyOnClickListener. An empty value means
     * there is no EC link to open.
     */
    private String clickUrl= "";
    private TextView tv_go_to_ec;        //EC進入點
    private WebView webView;        //本頁及外顯webview
    private LinearLayout ll_main_page;
    public static boolean isVisibleToUser;
    /**
     * Static, so one value is shared by every instance: each onCreateView overwrites it and any
     * onDestroy clears it.
     */
    public static EDMInfoItem edmInfoItem;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_zoom_image,null);
        if(mContext == null) {
            mContext = getContext ();
        }
        // The arguments must be present and hold these keys; the list is expected to hold Strings,
        // which the loop casts at each index.
        final String url = getArguments().getString("EdmItemChooseUrl");
        final String ecUrl = getArguments().getString("EdmItemChooseECUrl");
        ArrayList arrayList = (ArrayList) getArguments().getSerializable("EdmItemChooseArraylist");
        edmInfoItem = (EDMInfoItem) getArguments().getSerializable("EdmItemBundle");
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_edm_zoom_image);
        Glide.with(mContext).load(url).into(imageView);
        // One attacher serves the large image for the fragment's whole life; the tap handler calls
        // update after loading a new image.
        mAttacher = new PhotoViewAttacher(imageView);
        TableLayout tableLayout = (TableLayout) view.findViewById(R.id.tl_edm_zoom_image);
        TableRow tr = new TableRow (mContext);
        tr.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DisplayMetrics dm = getResources().getDisplayMetrics();

        for (int i = 0; i < arrayList.size(); i++) {
            String imageUrl = (String) arrayList.get(i);
            imageUrl = StringParser.getSubstringEDMPageString(imageUrl, false);
            // This local shadows the field; a tap writes the field through
            // EDMZoomImageFragment.this.
            String clickUrl = "";

            // Splits at each comma into an image URL and a click URL. For example, "a.jpg,b.html"
            // gives image a.jpg and click URL b.html, and parts after the second are ignored.
            // Without a comma, the whole string is the image and there is no click URL. A lone ","
            // splits to an empty array, so the image becomes "".
            if(imageUrl.contains(",")) {
                String[] temp = imageUrl.split(",");
                if(temp.length > 0){
                    imageUrl = temp[0];
                } else {
                    imageUrl = "";
                }
                if(temp.length > 1){
                    clickUrl = temp[1];
                }
            }

            int imageWidth,imageheight;
            // Each cell is one ninth of the screen width and 1.25 times as tall. On a 1080 px wide
            // screen, that is 120 px wide and 150 px tall.
            imageWidth = dm.widthPixels / 9;
            imageheight = (int) (imageWidth * 1.25);

            LinearLayout linearLayout = new LinearLayout (mContext);
            linearLayout.setLayoutParams(new TableRow.LayoutParams (imageWidth,imageheight));
            linearLayout.setPadding(5,5,5,5);

            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setFocusable(true);

            // Final copies let the anonymous listener capture each cell's own values.
            final String finalClickUrl = clickUrl;
            final String finalImageUrl = imageUrl;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Glide.with(mContext).load (finalImageUrl).into (imageView);
                    mAttacher.update();
                    if(lastView != null) {
                        lastView.setBackgroundColor(Color.TRANSPARENT);
                        lastView.setPadding(5,5,5,5);
                    }
                    lastView = view;
                    // Every cell is set focusable in the loop, so each tapped cell gets the
                    // highlight color and 15 px padding.
                    if(view.isFocusable()){
                        view.setBackgroundColor (Color.parseColor ("#AC0000"));
                        view.setPadding(15,15,15,15);
                    }

                    EDMZoomImageFragment.this.clickUrl = finalClickUrl;

                    // A cell without a click URL hides the EC button, even if the initial ecUrl
                    // had shown it.
                    if((finalClickUrl != null) && !(finalClickUrl.equals(""))){
                        tv_go_to_ec.setVisibility(View.VISIBLE);
                    }
                    else{
                        tv_go_to_ec.setVisibility(View.GONE);
                    }
                }
            });
            ImageView imageView1 = new ImageView(mContext);
            LinearLayout.LayoutParams imageView1Params = new LinearLayout.LayoutParams(imageWidth, imageheight);
            imageView1.setLayoutParams(imageView1Params);
            imageView1.setPadding(10, 5, 10, 5);
            Glide.with(mContext).load (imageUrl).into (imageView1);
            linearLayout.addView(imageView1);
            tr.addView(linearLayout);
        }
        tableLayout.addView(tr);

        ///EC

        ll_main_page = (LinearLayout)view.findViewById (R.id.ll_main_page);
        webView = (WebView)view.findViewById (R.id.wv_edm);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Only the client set last is used, so WebViewClientForLine handles page loads; the chrome
        // client is likewise replaced at the next setWebChromeClient call.
        webView.setWebViewClient(new WebViewClientForLine());

        // 支援 windOpen()
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 支援縮放
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // This lets JavaScript in file URLs read content from any origin.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // 允許DOM Storage
        webView.getSettings().setDomStorageEnabled(true);

        // 支援多視窗
        webView.getSettings().setSupportMultipleWindows(true);
        // When a page asks for a new window, this builds a popup WebView, adds it inside the
        // opener and returns true to accept the request.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView web, boolean isDialog, boolean isUserGesture, Message resultMessage) {

                // 起始回到最上
                web.scrollTo(0, 0);

                final WebView popupWebView = new WebView(getContext());
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setSupportZoom(true);
                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                popupWebView.getSettings().setSupportMultipleWindows(true);
                web.addView(popupWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMessage.obj;
                transport.setWebView(popupWebView);
                // setWebView must come before sendToTarget, so the new window's content is
                // delivered into popupWebView.
                resultMessage.sendToTarget();

                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Google登入：使用同個webView登入
                        if (url.contains("accounts.google.com") ||
                                url.contains("pay.google.com")||
                                url.contains("accounts.youtube.com")) {
                            // These sign-in and pay URLs are loaded inside the popup itself.
                            // Returning false for other URLs also leaves loading to the popup.
                            view.loadUrl(url);
                            return true;
                        }else
                        return false;
                    }
                });

                // 新視窗關閉後將其移除
                popupWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        if (popupWebView != null) {
                            // Removes the popup from the fragment's main WebView when the page
                            // inside it closes the window.
                            webView.removeView(popupWebView);
                        }
                    }
                });
                return true;
            }


            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }
        });

        // Allow passive http content (images, media) in https pages from Android API 21, but not http scripts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        tv_go_to_ec = (TextView)view.findViewById (R.id.tv_go_to_ec);
        // A non-empty EC URL from the arguments shows the button and sets clickUrl before any
        // thumbnail is tapped.
        if((ecUrl != null) && !(ecUrl.equals(""))){
            tv_go_to_ec.setVisibility(View.VISIBLE);
            clickUrl = ecUrl;
        }
        else{
            tv_go_to_ec.setVisibility(View.GONE);
        }
        // The listener receives the context once, when the view is created.
        tv_go_to_ec.setOnClickListener (new MyOnClickListener(mContext));

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy ();
        mContext = null;
        mAttacher = null;
        lastView = null;
        edmInfoItem = null;
        webView = null;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView ();
        isVisibleToUser = false;
    }
    @Override
    public void onResume() {
        super.onResume ();
        isVisibleToUser = true;
    }
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {}

        /**
         * Matched share and app links become Intents through Intent.parseUri. The BROWSABLE
         * category and cleared component and selector limit the target to activities that accept
         * browsable links. An unparsable URL is consumed and nothing opens. When no app matches,
         * the exception is printed and the URL is still consumed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // line://、fb:// 分享直接開啟app
            if (url.contains("line.naver.jp") || url.contains("www.facebook.com/share") || url.contains("line.me/share")|| url.contains("mailto:")
                    || url.contains("intent://") || url.contains("line://") || url.contains("fb://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return true;
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }else{
                // Every other URL loads in this same WebView, so the method returns true in all
                // cases.
                webView.loadUrl(url);
            }
            return true;
        }
    }
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v){
            // Only the tv_go_to_ec view triggers the EC flow, and only when clickUrl is non-empty.
            int i = v.getId();
            if (i == R.id.tv_go_to_ec) {
                if((clickUrl != null) && !(clickUrl.equals(""))) {
                    // LoginECByToken is given the WebView and URL to load the EC page.
                    LoginECByToken loginECByToken = new LoginECByToken(context, webView, clickUrl);
                    loginECByToken.LoginECByToken();
                    // The EC WebView replaces the image page on screen, and this class does not
                    // switch back.
                    webView.setVisibility(View.VISIBLE);
                    ll_main_page.setVisibility(View.GONE);
                }
            }
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint (isVisibleToUser);
    }
}
