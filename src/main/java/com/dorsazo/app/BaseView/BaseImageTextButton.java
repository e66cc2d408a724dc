package com.dorsazo.app.BaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorsazo.app.R;

public class BaseImageTextButton extends Button {
    private Bitmap bitmap;
    private int notReadPushCnt = 0;

    public BaseImageTextButton(Context context) {
        super(context);
    }

    public BaseImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setClickable(true);

        // default icon
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tabbar_home_light);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // icon, centered horizontally
        int x = (getMeasuredWidth() - bitmap.getWidth()) / 2;
        // Fixed 15px top offset in raw pixels, not scaled by screen density.
        int y = 15;
        canvas.drawBitmap(bitmap, x, y, null);

        // shift the button text below the icon
        canvas.translate(0, getMeasuredHeight() * 2 / 5 - (int) getTextSize());

        if (notReadPushCnt > 0) {
            // draw unread badge background
            RectF rectF = new RectF(
                    getWidth() - 15 - 30
                    , -15
                    , getWidth() - 15
                    , 15);

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.color_home_value_red));
            canvas.drawRoundRect(rectF, 15, 15, paint);
        }

        super.onDraw(canvas);
    }


    public void setIcon(int res, int notReadPushCnt) {
        this.notReadPushCnt = notReadPushCnt;

        bitmap = BitmapFactory.decodeResource(getResources(), res);

        // scale the icon to 80%
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);

        invalidate();
    }

}
