package com.jalnetec.pal.utils;

/**
 * Math helpers.
 */
public interface IMathUtilities {
}
