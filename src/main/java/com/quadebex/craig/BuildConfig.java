package com.quadebex.craig;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
