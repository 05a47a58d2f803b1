package com.jalnetec.pal.utils;

/**
 * Told of a QA log upload; handed in by the app.
 */
public interface IRemoteQALogUploadListener {
}
