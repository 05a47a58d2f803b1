package com.jalnetec.nb.location.internal;

import com.jalnetec.pal.location.INetworkLocationProvider;

/**
 * The remote network location provider that PALImpl hands out.
 */
public class NBNetworkLocationProvider implements INetworkLocationProvider {
}
