package com.jalnetec.pal.location;

/**
 * A location cache entry whose key starts with "WIFI:".
 */
public class NBWIFILocationTileEntry extends NBLocationTileEntry {
}
