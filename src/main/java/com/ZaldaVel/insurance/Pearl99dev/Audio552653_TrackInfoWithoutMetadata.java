/*
 * Runnable that closes progress dialog 3 and shows dialog 2 for the given item, reading no tags.
 */
package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552653_TrackInfoWithoutMetadata implements Runnable
{
	final Audio552653 activity;
	final AudioItem item;

	Audio552653_TrackInfoWithoutMetadata(Audio552653 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; every other field is left
		// blank.
		activity.progressDialog.dismiss();
		activity.removeDialog(3);
		activity.clearTrackInfoStrings();
		activity.updateTrackInfoOnScreen();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Saved after every field is set, so the stored strings match what dialog 2 shows.
		activity.saveTrackInfoStrings();
		// The flag is set before showDialog, in the same order as in the callback that has tags.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
