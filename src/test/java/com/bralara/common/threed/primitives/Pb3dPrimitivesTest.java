package com.bralara.common.threed.primitives;

import android.app.Application;
import android.graphics.Color;
import android.opengl.GLES20;

import com.bralara.common.views.StlModel3dTextureView;
import com.bralara.stubs.ShadowGLES20Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.Object3D;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowGLES20Strings.class)
public class Pb3dPrimitivesTest {

    /** Minimum and maximum x, y, z of an object's vertices. */
    private static float[] extent(Object3D object) {
        FloatBuffer vertices = object.getGeometry().getVertices();
        float[] extent = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < object.getGeometry().getNumVertices() * 3; i++) {
            int axis = i % 3;
            extent[2 * axis] = Math.min(extent[2 * axis], vertices.get(i));
            extent[2 * axis + 1] = Math.max(extent[2 * axis + 1], vertices.get(i));
        }
        return extent;
    }

    @Test
    public void buildGeometryForGivenSizes() {
        // Rajawali builds objects on its GL thread, once the surface is created.
        new StlModel3dTextureView.StlModel3dRenderer(RuntimeEnvironment.getApplication()).onRenderSurfaceCreated(null, null, 64, 64);

        // Grid of size 10, spacing 2: six lines each way in the y = 0 plane, drawn as separate segments.
        Pb3dGrid grid = new Pb3dGrid(10, 2, 1f, Color.GRAY);
        assertEquals(24, grid.getGeometry().getNumVertices());
        assertEquals(GLES20.GL_LINES, grid.getDrawingMode());
        assertArrayEquals(new float[]{-5, 5, 0, 0, -5, 5}, extent(grid), 1e-6f);

        // Axes of length 2: per axis a line from the origin and a prism at its tip (radius 3/8, height 2/8).
        Pb3dAxes axes = new Pb3dAxes(2);
        assertEquals(6, axes.getNumChildren());
        assertArrayEquals(new float[]{0, 2, 0, 0, 0, 0}, extent(axes.getChildAt(0)), 1e-6f);
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 2}, extent(axes.getChildAt(4)), 1e-6f);
        // A second set of axes is as long as the first: the shared unit vectors are not scaled.
        assertArrayEquals(new float[]{0, 2, 0, 0, 0, 0}, extent(new Pb3dAxes(2).getChildAt(0)), 1e-6f);
        Object3D tip = axes.getChildAt(3);
        assertEquals(2, tip.getPosition().y, 1e-6);
        float[] tipExtent = extent(tip);
        assertEquals(0.25, tipExtent[3] - tipExtent[2], 1e-6);
        assertEquals(0.75, tipExtent[5] - tipExtent[4], 1e-6);

        // Frustum: three axis pairs and four corner triangles, one unit deep along the axes.
        Pb3dFrustumAxes frustum = new Pb3dFrustumAxes(2f);
        assertEquals(18, frustum.getGeometry().getNumVertices());
        assertArrayEquals(new float[]{-0.4f, 1, -0.3f, 1, -0.5f, 1}, extent(frustum), 1e-6f);
    }
}
