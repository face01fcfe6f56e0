/*
 * Gives the Audio552653 screen the tags that a TrackInfoTask read for one item, and dialog 2 then
 * shows them. The title and description come from the item, and the artist, album and year come
 * from the tags.
 */
package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552653_TrackInfoCallback implements TrackInfoTask.Callback
{
	final Audio552653 activity;
	final AudioItem item;

	Audio552653_TrackInfoCallback(Audio552653 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// Dialog 3 is closed and removed before dialog 2 is shown with the result.
		activity.progressDialog.dismiss();
		activity.removeDialog(3);
		activity.clearTrackInfoStrings();
		activity.trackInfoTitle = item.title;
		// Without tags, the three tag fields are set to blank strings; the shoutcast field is
		// blank in either case.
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
		activity.showDialog(2);
	}
}
