package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552650$18 implements Runnable
{
	final Audio552650 this$0;
	final AudioItem val$item;

	Audio552650$18(Audio552650 audio552650, AudioItem audioItem)
	{
		this$0 = audio552650;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; every other field is left
		// blank.
		this$0.progressDialog.dismiss();
		this$0.removeDialog(3);
		this$0.clearTrackInfoStrings();
		this$0.updateTrackInfoOnScreen();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.saveTrackInfoStrings();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
