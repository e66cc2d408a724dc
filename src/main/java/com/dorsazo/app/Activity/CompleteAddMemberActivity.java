/*
 * Last screen of member sign-up: both buttons open MainActivity and finish this screen, and the
 * back key does nothing. Listeners are attached in onResume rather than onCreate.
 */
package com.dorsazo.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsazo.app.R;

public class CompleteAddMemberActivity extends AppCompatActivity {

    public class MyOnClickListener implements View.OnClickListener {
        //界面本身
        public Context mContext;
        public MyOnClickListener(Context c) {
            this.mContext = c;
        }
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both button ids lead to the same destination; taps from any other view are ignored.
            if (id == R.id.bt_use || id == R.id.bt_complete_add_member_back) {
                Intent newintent = new Intent(mContext, MainActivity.class);
                startActivity(newintent);
                finish();
            }

        }
    }

    private void findViews(final Context context) {
        Button bt_complete_add_member_back = (Button) findViewById(R.id.bt_complete_add_member_back);
        Button bt_use = (Button) findViewById(R.id.bt_use);

        bt_complete_add_member_back.setOnClickListener(new MyOnClickListener(context));
        bt_use.setOnClickListener(new MyOnClickListener(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_add_member);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = this;
        // Runs on every resume; setOnClickListener replaces the previous listener, so repeated
        // resumes do not stack handlers.
        findViews(context);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //鎖死
    @Override
    public void onBackPressed() {
    }

}
