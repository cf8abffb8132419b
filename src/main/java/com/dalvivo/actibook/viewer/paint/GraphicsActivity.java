/*
 * Activity base for drawing screens that passes creation and content-view setting straight to
 * ActiBookBaseActivity, adding no behaviour of its own.
 */
package com.dalvivo.actibook.viewer.paint;

import android.os.Bundle;
import android.view.View;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;

/**
 * 描画機能付きのスーパークラス.
 */
public class GraphicsActivity extends ActiBookBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Activityのレイアウトをセット.
     * @param v 値
     */
    @Override public void setContentView(View v) {
        super.setContentView(v);
    }

}
