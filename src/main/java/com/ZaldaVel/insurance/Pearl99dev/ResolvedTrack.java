package com.ZaldaVel.insurance.Pearl99dev;

/**
 * A live stream's URL that answered with something other than an HTML page.
 */
public class ResolvedTrack {

    /** The URL the stream answered from, after any redirects. */
    public final String url;

    public ResolvedTrack(String url) {
        this.url = url;
    }
}
