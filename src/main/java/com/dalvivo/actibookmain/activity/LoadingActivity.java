/*
 * Shows the loading layout and starts SlideViewerActivity, forwarding only the book_url extra.
 */
package com.dalvivo.actibookmain.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibookmain.R;

public class LoadingActivity extends ActiBookBaseActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        Intent intent = new Intent(getApplicationContext(), SlideViewerActivity.class);
        intent.putExtra("book_url", getIntent().getStringExtra("book_url"));
        startActivity(intent);
    }

    /**
     * Finishing when stopped keeps this screen out of the back stack once the viewer covers it.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        finish();
    }
}
