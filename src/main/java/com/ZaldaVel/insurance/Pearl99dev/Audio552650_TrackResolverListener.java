package com.ZaldaVel.insurance.Pearl99dev;

final class Audio552650_TrackResolverListener implements TrackResolver.Listener {

	final Audio552650 activity;
	final AudioItem item;

	Audio552650_TrackResolverListener(Audio552650 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack)
	{
		activity.onPlayTrack(item, resolvedTrack);
	}

	@Override
	public final void onFailed(String url, int errorId)
	{
		// Only an HTML answer keeps the URL in lastBadHtml; other failures change nothing here.
		switch (errorId) {
			default:
				break;
			case TrackResolver.ERROR_HTML_BODY:
			case TrackResolver.ERROR_HTML_CONTENT_TYPE:
				activity.lastBadHtml = url;
				break;
		}
	}
}
