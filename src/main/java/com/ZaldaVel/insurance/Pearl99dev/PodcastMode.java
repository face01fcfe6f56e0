package com.ZaldaVel.insurance.Pearl99dev;

/**
 * How podcast episodes are played: streamed from their URLs.
 */
public enum PodcastMode {
    STREAM
}
