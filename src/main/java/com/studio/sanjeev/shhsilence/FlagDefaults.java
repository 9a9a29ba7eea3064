package com.studio.sanjeev.shhsilence;

public abstract class FlagDefaults {
    protected static Boolean defaultFlag = false;
    protected static Boolean defaultFlagAlias = defaultFlag;
}
