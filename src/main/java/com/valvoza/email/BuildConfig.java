package com.valvoza.email;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
