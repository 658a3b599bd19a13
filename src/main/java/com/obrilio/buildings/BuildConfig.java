package com.obrilio.buildings;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
