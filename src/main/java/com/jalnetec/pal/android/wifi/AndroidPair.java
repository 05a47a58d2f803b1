/*
 * Makes the shared Pair satisfy the Wi-Fi IPair type, adding no state of its own.
 */
package com.jalnetec.pal.android.wifi;

import com.jalnetec.nb.data.Pair;
import com.jalnetec.pal.wifi.IPair;

/**
 * A Wi-Fi capability pair.
 */
class AndroidPair extends Pair implements IPair {
    AndroidPair(String category, String element) {
        super(category, element);
    }
}
