package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552653$16 implements TrackResolver.Listener {

	final Audio552653 this$0;
	final AudioItem val$item;

	Audio552653$16(Audio552653 paramAudio552653, AudioItem paramAudioItem)
	{
		this$0 = paramAudio552653;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack)
	{
		this$0.onPlayTrack(val$item, resolvedTrack);
	}

	@Override
	public final void onFailed(String bad_html, int error_id)
	{
		// Only error ids -3 and -1 keep the returned HTML in lastBadHtml; other failures change
		// nothing here.
		switch (error_id) {
			default:
				break;
			case -3:
			case -1:
				this$0.lastBadHtml = bad_html;
				break;
		}
		return;
	}
}
