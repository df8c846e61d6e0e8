/*
 * Opens MainActivityNew with no extras and finishes at once, so this activity never stays on
 * screen.
 */
package cn.seltetia.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.seltetia.utils.ActivityUtils;

public class TestActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActivityUtils.startActivity(TestActivity.this, MainActivityNew.class, null);
		finish();
	}
}
