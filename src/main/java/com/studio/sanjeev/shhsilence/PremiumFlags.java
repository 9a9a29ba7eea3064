/*
 * Static premium flags shared process-wide; ScreensTest resets defaultFlag before each test.
 */
package com.studio.sanjeev.shhsilence;

public abstract class PremiumFlags {
    protected static Boolean defaultFlag = false;
    protected static Boolean defaultFlagAlias = defaultFlag;
}
