package com.torvedor.snappydragons2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
