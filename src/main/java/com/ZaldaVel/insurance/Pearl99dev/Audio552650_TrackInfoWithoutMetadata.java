package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552650_TrackInfoWithoutMetadata implements Runnable
{
	final Audio552650 activity;
	final AudioItem item;

	Audio552650_TrackInfoWithoutMetadata(Audio552650 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the track info dialog with only the item's title and description; every other
		// field is left blank.
		activity.progressDialog.dismiss();
		activity.removeDialog(Audio552650.DIALOG_ID_PROGRESS);
		activity.clearTrackInfoStrings();
		activity.updateTrackInfoOnScreen();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.saveTrackInfoStrings();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio552650.DIALOG_ID_TRACK_INFO);
	}
}
