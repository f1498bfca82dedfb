package com.alvovan.dawnbreak.resources;

public final class R {
    public static final class drawable {
        public static final int gcm_small_icon = 2130837695;
    }
}
