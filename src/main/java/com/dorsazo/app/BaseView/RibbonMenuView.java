/*
 * A LinearLayout that inflates its own menu and shows or hides it with a slide animation. Each
 * show or hide is posted with a 50 ms delay. Visibility therefore changes only when the posted
 * task runs, and so do isMenuShowing and the choice toggleMenu makes. Two toggles within that
 * window both see the old state. A touch on the menu hides it.
 */
package com.dorsazo.app.BaseView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.dorsazo.app.R;

public class RibbonMenuView extends LinearLayout {

    private LinearLayout menu;

    public RibbonMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_rbm, this, true);
        menu = (LinearLayout) findViewById(R.id.menu);
        menu.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                justHideMenu();
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    public void toggleMenu() {
        if (menu != null) {
            if (menu.getVisibility() == View.GONE) {
                showMenu();
            } else {
                hideMenu();
            }
        }
    }

    public void showMenu() {
        if (menu != null) {
            // new Handler() binds to the calling thread's Looper, so the caller must be on a
            // thread that has one, normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.setVisibility(VISIBLE);
                    menu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rbm_in_from_left));
                }
            }, 50);
        }
    }

    public void hideMenu() {
        if (menu != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.setVisibility(GONE);
                    menu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rbm_out_to_left));
                }
            }, 50);
        }
    }

    /**
     * Checking visibility first keeps a hidden menu from replaying the slide-out animation.
     */
    public void justHideMenu() {
        if (menu != null) {
            if (menu.getVisibility() != View.GONE) {
                hideMenu();
            }
        }
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }
}
