/*
 * Stand-in for ExoPlayer's player factory (ExoPlayerFactory), under the obfuscated name the code calls.
 * No served ExoPlayer release holds these names; see q for what the stand-in player does.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class f {
    private f() {
    }

    public static q a(Context context, com.google.android.exoplayer2.b.c trackSelector) {
        return new q();
    }
}
