package com.synemex.direct;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
