package com.branevia.wiflicontrol;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
