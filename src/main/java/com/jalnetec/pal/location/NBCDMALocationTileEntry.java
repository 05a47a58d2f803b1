package com.jalnetec.pal.location;

/**
 * A location cache entry whose key starts with "CDMA:".
 */
public class NBCDMALocationTileEntry extends NBLocationTileEntry {
}
