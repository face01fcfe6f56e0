/*
 * Ends a failed track info request: progress dialog 3 closes, and a long toast shows instead of
 * dialog 2.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.widget.Toast;

final class Audio552653_TrackInfoUnavailable implements Runnable
{
	final Audio552653 activity;

	Audio552653_TrackInfoUnavailable(Audio552653 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.progressDialog.dismiss();
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
