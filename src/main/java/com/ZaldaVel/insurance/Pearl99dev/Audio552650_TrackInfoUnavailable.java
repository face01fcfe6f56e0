/*
 * Ends a failed track info request with a toast instead of the info dialog.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.widget.Toast;

final class Audio552650_TrackInfoUnavailable implements Runnable
{
	final Audio552650 activity;

	Audio552650_TrackInfoUnavailable(Audio552650 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.progressDialog.dismiss();
		// Removing it as well makes a later showDialog build it anew.
		activity.removeDialog(Audio552650.DIALOG_ID_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
