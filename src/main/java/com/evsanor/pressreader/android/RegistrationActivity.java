/*
 * Hosts the registration fragment and passes it all the launch extras. The screen is titled for
 * sign-up, or for account update when update_mode is set, and the back key steps back through the
 * fragment's pages before leaving.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.evsanor.pressreader.android.view.RegistrationFragment;

public class RegistrationActivity extends BaseActivity
{
	RegistrationFragment registrationFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration);

		{
			boolean updateMode = getIntent().getBooleanExtra("update_mode", false);
			int title = updateMode ? R.string.update_account : R.string.sign_up;
			this.setTitle(title);
		}


		registrationFragment = (RegistrationFragment)createFragment();
		registrationFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(R.id.content, registrationFragment).commit();
	}

	/**
	 * onCreate casts the result, so an override must return a RegistrationFragment.
	 */
	public Fragment createFragment() {
		return new RegistrationFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Past the first page, back moves one page back instead of closing the screen.
			if (registrationFragment.viewFlipper.getDisplayedChild() > 0) {
				registrationFragment.goBack();
				processed = true;
			}
			if (processed)
				return true;
		}
		
		if (super.onKeyDown(keyCode, event))
			return true;

		return false;
	}
}
