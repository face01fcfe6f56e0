package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552653$17 implements TrackInfoTask.Callback
{
	final Audio552653 this$0;
	final AudioItem val$item;

	Audio552653$17(Audio552653 audio552650, AudioItem audioItem)
	{
		this$0 = audio552650;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// Dialog 3 is closed and removed before dialog 2 is shown with the result.
		this$0.progressDialog.dismiss();
		this$0.removeDialog(3);
		this$0.clearTrackInfoStrings();
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.saveTrackInfoStrings();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoOnScreen();
		this$0.showDialog(2);
	}
}
