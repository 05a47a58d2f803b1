package com.jalnetec.pal.utils;

/**
 * Told that something changed; handed in by the app.
 */
public interface IChangeListener {
    void OnChanged();
}
