package com.dorsazo.app;

import pl.droidsonroids.gif.GifImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/** A GIF resource needs the library's native decoder, which the JVM lacks: it is shown as a still image. */
@Implements(GifImageView.class)
public class GifImageViewShadow extends ShadowView {

    @RealObject
    private GifImageView realView;

    @Implementation
    protected void setImageResource(int resId) {
        realView.setImageDrawable(realView.getContext().getDrawable(resId));
    }

    @Implementation
    protected void setBackgroundResource(int resId) {
        realView.setBackground(realView.getContext().getDrawable(resId));
    }
}
