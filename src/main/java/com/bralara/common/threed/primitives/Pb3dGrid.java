/*
 * Builds a square grid of line segments in the y = 0 plane, drawn in one color. createGridVertices
 * emits endpoint pairs, and init switches the drawing mode to GL_LINES so each pair becomes its
 * own segment instead of one connected strip.
 */
package com.bralara.common.threed.primitives;

import android.opengl.GLES20;

import com.bralara.common.math.Vector3;
import com.bralara.common.threed.Pb3dLine;
import com.bralara.common.threed.Pb3dMaterial;

import java.util.Stack;

public class Pb3dGrid extends Pb3dLine {
	public Pb3dGrid(final int size, final int spacing, final float lineWidth, final int color) {
		super(createGridVertices(size, spacing), lineWidth, color);

		// Set the material with the specified color.
		final Pb3dMaterial material = new Pb3dMaterial();
		material.setColor(color);
		setMaterial(material);
	}

	private static Stack<Vector3> createGridVertices(final int size, final int spacing) {
		final Stack<Vector3> vertices = new Stack<>();

		// Vertical Lines
		final float minX = -size / 2f;
		final float minY = 0;
		final float maxX = size / 2f;
		final float maxY = 0;
		// Lines run parallel to Z at each x from -size/2 to size/2. For example, size 4 and
		// spacing 2 give x = -2, 0 and 2, so three lines and six vertices. Spacing must be
		// positive for the loop to end.
		for (float x = minX; x <= maxX; x += spacing) {
			vertices.add(new Vector3(x, minY, minX));
			vertices.add(new Vector3(x, maxY, maxX));
		}

		// Horizontal Lines
		final float minZ = minX;
		final float maxZ = maxX;
		// The same sweep along z gives lines parallel to X that cross the first set.
		for (float z = minZ; z <= maxZ; z += spacing) {
			vertices.add(new Vector3(minX, maxY, z));
			vertices.add(new Vector3(maxX, maxY, z));
		}

		return vertices;
	}

	@Override
	protected void init(final boolean force) {
		super.init(force);

		setDrawingMode(GLES20.GL_LINES);
	}
}
