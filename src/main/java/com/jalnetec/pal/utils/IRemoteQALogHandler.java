package com.jalnetec.pal.utils;

/**
 * Sends QA logs to a server.
 */
public interface IRemoteQALogHandler {
}
