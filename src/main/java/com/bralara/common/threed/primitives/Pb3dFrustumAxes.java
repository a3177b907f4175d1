package com.bralara.common.threed.primitives;

import android.graphics.Color;

import com.bralara.common.math.Vector3;
import com.bralara.common.threed.Pb3dLine;
import com.bralara.common.threed.Pb3dMaterial;

import java.util.Arrays;
import java.util.Collections;
import java.util.Stack;

/**
 * Draws a frustum (a pyramid with the tip chopped off) and colored 3D axes at its origin.
 */
public class Pb3dFrustumAxes extends Pb3dLine {
	/**
	 * Create a Frustum model, pointing toward the -Z axis, with a front rectangle of -.4 -.3 -.5, to .4 .3 -.5.
	 */
	public Pb3dFrustumAxes(final float lineWidth) {
		// Colors pair with vertices by index, so both lists must keep the same order.
		super(createVertices(), lineWidth, createColors());

		final Pb3dMaterial material = new Pb3dMaterial();
		// Per-vertex colors are used instead of one material color.
		material.useVertexColors(true);
		setMaterial(material);
	}

	private static Stack<Vector3> createVertices() {
		// Intuitive terminology used for vertices, which can also be looked at as direction and magnitude; but
		// they are in a specific order...
		// For a right-handed system:
		// +X points "right" of the Origin;
		// +Y points "up" of the Origin; and
		// -Z points "front" of the (viewer)/Origin.
		//
		// Outer Frustum Rectangle
		final float outerTopY = 0.3f;
		// The 0.8 by 0.6 front rectangle has a 4:3 aspect, centred on the Z axis at z = -0.5.
		final float outerBottomY = -outerTopY;
		final float outerLeftX = -0.4f;
		final float outerRightX = 0.4f;

		final float outerZ = -0.5f;

		final Vector3 origin = new Vector3(0, 0, 0); // Starting point pyramid lines.
		final Vector3 frontUpperLeft = new Vector3(outerLeftX, outerTopY, outerZ);
		final Vector3 frontUpperRight = new Vector3(outerRightX, outerTopY, outerZ);
		final Vector3 frontLowerRight = new Vector3(outerRightX, outerBottomY, outerZ);
		final Vector3 frontLowerLeft = new Vector3(outerLeftX, outerBottomY, outerZ);

		// Axis ends are unit length, longer than the frustum depth of 0.5.
		final Vector3 xAxisEnd = new Vector3(1f, 0f, 0f);
		final Vector3 yAxisEnd = new Vector3(0f, 1f, 0f);
		final Vector3 zAxisEnd = new Vector3(0f, 0f, 1f);

		final Stack<Vector3> vertices = new Stack<>();
		// The first three pairs are the axes; each later group runs from the origin through two
		// adjacent front corners.
		Collections.addAll(vertices, //
				origin, xAxisEnd, //
				origin, yAxisEnd, //
				origin, zAxisEnd, //
				origin, frontUpperLeft, frontUpperRight, //
				origin, frontUpperRight, frontLowerRight, //
				origin, frontLowerRight, frontLowerLeft, //
				origin, frontLowerLeft, frontUpperLeft //
				);

		return vertices;
	}

	/** Colors for {@link #createVertices()} */
	private static int[] createColors() {
		final int black = Color.BLACK;
		final int red = Color.RED;
		final int green = Color.GREEN;
		final int blue = Color.BLUE;

		// Slots not set below stay black and color the frustum vertices.
		final int[] colors = new int[18];
		Arrays.fill(colors, black);
		// Slots 0 to 5 match the three axis vertex pairs; reordering createVertices means moving
		// these too.
		colors[0] = red;
		colors[1] = red;
		colors[2] = green;
		colors[3] = green;
		colors[4] = blue;
		colors[5] = blue;

		return colors;
	}
}
