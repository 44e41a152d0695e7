package com.pelnevex.tekview;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
