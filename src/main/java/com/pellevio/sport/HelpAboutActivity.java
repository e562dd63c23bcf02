/*
 * Shows a full-screen about screen with the app name and the version. onCreate removes the title
 * bar and sets the fullscreen flag before setScreen fills the layout. The version is read from the
 * package manager, and the close button finishes the activity.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the application name, its version and a short help text.
 */
public class HelpAboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, which is why this runs
		// before setScreen calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setScreen();
	}

	private void setScreen()
	{
		setContentView(R.layout.help_about);

		TextView tv_AppName = (TextView) findViewById(R.id.textViewTitle);
		TextView tv_Version = (TextView) findViewById(R.id.textView1);
		Button buttonClose = (Button) findViewById(R.id.buttonClose);

		tv_AppName.setText(getString(R.string.app_name));

		// The version comes from the package, so it follows the manifest
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// On failure the version stays empty and the label reads just "Version ".
			Log.e("HelpAboutActivity", "Package not found: " + e.toString());
		}
		tv_Version.setText("Version " + version);

		buttonClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});
	}
}
