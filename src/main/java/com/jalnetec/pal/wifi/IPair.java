package com.jalnetec.pal.wifi;

/**
 * A Wi-Fi capability: its category and its value.
 */
public interface IPair {
    String getFirst();

    String getSecond();
}
