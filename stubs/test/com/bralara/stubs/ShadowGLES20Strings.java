package com.bralara.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in (tests only) for the GL driver's strings, which Rajawali reads when a material is made:
 * GLES20.glGetString gives "" where Robolectric's GLES20 gives null. The rest is Robolectric's ShadowGLES20.
 */
@Implements(GLES20.class)
public class ShadowGLES20Strings extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        return "";
    }
}
