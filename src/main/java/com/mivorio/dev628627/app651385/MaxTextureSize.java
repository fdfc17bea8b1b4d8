package com.mivorio.dev628627.app651385;

/**
 * The largest bitmap the hardware canvas takes, read by MaxTextureSizeLinearLayout on its first
 * accelerated draw; 0 means not known yet.
 */
public final class MaxTextureSize {
    public static int width;
    public static int height;
}
