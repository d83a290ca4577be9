package com.melvinor.locks4i;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
