package com.jalnetec.pal.location;

/**
 * A location cache entry whose key starts with "GSM:".
 */
public class NBGSMLocationTileEntry extends NBLocationTileEntry {
}
