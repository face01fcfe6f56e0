package com.ZaldaVel.insurance.Pearl99dev;

import android.widget.Toast;

final class Audio552650$19 implements Runnable
{
	final Audio552650 this$0;

	Audio552650$19(Audio552650 audio552650)
	{
		this$0 = audio552650;
	}

	@Override
	public final void run()
	{
		this$0.progressDialog.dismiss();
		this$0.removeDialog(3);
		// Removes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
