/*
 * Fills the Audio552650 screen's track info fields from the tags that a TrackInfoTask read for one
 * item, then shows them in the track info dialog. The item supplies the title and description, and
 * the tags supply the artist, album and year.
 */
package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552650_TrackInfoCallback implements TrackInfoTask.Callback
{
	final Audio552650 activity;
	final AudioItem item;

	Audio552650_TrackInfoCallback(Audio552650 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// The progress dialog is closed and removed before the track info dialog shows the result.
		activity.progressDialog.dismiss();
		activity.removeDialog(Audio552650.DIALOG_ID_PROGRESS);
		activity.clearTrackInfoStrings();
		activity.trackInfoTitle = item.title;
		// A null result, as when the tags can't be read, sets artist, album and year to blank
		// strings instead.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.saveTrackInfoStrings();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoOnScreen();
		activity.showDialog(Audio552650.DIALOG_ID_TRACK_INFO);
	}
}
