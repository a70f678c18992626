package it.ixnolix.magiccarpet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
