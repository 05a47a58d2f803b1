package com.jalnetec.pal.location;

/**
 * A provider of network-based locations.
 */
public interface INetworkLocationProvider {
}
