/*
 * Opens MainActivityNew with a zoom-in animation and finishes, or simply finishes when it is not
 * the root of its task.
 */
package com.fc.seltetia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fc.seltetia.R;

/**
 * 测试Activity界面
 */
public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prevents a second main screen being stacked onto an existing task.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        openMainActivity();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivityNew.class));
        overridePendingTransition(R.anim.activity_zoom_in, 0);
        finish();
    }
}
