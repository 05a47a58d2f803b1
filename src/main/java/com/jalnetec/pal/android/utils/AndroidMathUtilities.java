package com.jalnetec.pal.android.utils;

import com.jalnetec.pal.utils.IMathUtilities;

/**
 * Android math helpers.
 */
public class AndroidMathUtilities implements IMathUtilities {
}
