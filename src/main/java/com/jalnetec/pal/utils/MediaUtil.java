package com.jalnetec.pal.utils;

/**
 * Facts about media data.
 */
public interface MediaUtil {
    /**
     * The play time of the media in seconds.
     */
    double getMediaPlayTime(byte[] bytes);
}
