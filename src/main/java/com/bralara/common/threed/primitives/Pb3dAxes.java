package com.bralara.common.threed.primitives;

import android.graphics.Color;

import com.bralara.common.math.Vector3;
import com.bralara.common.threed.Pb3dLine;
import com.bralara.common.threed.Pb3dMaterial;
import com.bralara.common.threed.Pb3dNPrism;
import com.bralara.common.threed.Pb3dObject;

import java.util.Stack;

/**
 * Draws a set of 3D Axes, using Red, Green, and Blue lines for the X, Y, and Z axis.
 */
public class Pb3dAxes extends Pb3dObject {
	private float	lineWidth;

	/**
	 * Create a set of 3D axes, of the specified {@code length}.
	 * 
	 * @param length
	 *            The length of the axes.
	 */
	public Pb3dAxes(final double length) {
		// The default line width is 3; the tip prism derives its sizes from it.
		this(length, 3f);
	}

	/**
	 * Create a set of 3D axes, of the specified {@code length}, with a {@code lineWidth}.
	 * 
	 * @param length
	 *            The length of the axes.
	 * @param lineWidth
	 *            The line width of the axis lines.
	 */
	public Pb3dAxes(final double length, final float lineWidth) {
		super();

		this.lineWidth = lineWidth;

		// Children are added in X, Y, Z order, each as a line followed by its tip prism.
		addAxis(Vector3.Axis.X, length, Color.RED); // Red X
		addAxis(Vector3.Axis.Y, length, Color.GREEN); // Green Y
		addAxis(Vector3.Axis.Z, length, Color.BLUE); // Blue Z
	}

	/**
	 * Add a single axis line.
	 */
	private void addAxis(final Vector3.Axis axis, final double length, final int color) {
		// Each axis pairs a direction with the vector its tip prism is turned 90 degrees about.
		final Vector3 rotationVector;
		final Vector3 axisDirecton;
		switch (axis) {
			case X:
				rotationVector = Vector3.Z; // Rotate around the Z axis
				axisDirecton = new Vector3(1, 0, 0); // A new vector each time: multiply() below works in place
				break;
			case Y:
				rotationVector = Vector3.Y; // Rotate around the Y axis
				axisDirecton = new Vector3(0, 1, 0);
				break;
			case Z:
				rotationVector = Vector3.NEG_X; // Rotate around the X axis in the opposite direction.
				axisDirecton = new Vector3(0, 0, 1);
				break;
			default:
				// Any axis other than X, Y or Z is rejected.
				throw new IllegalArgumentException("axis");
		}

		axisDirecton.multiply(length);

		// One material is shared by the line and the prism, so both take the axis color.
		final Pb3dMaterial material = new Pb3dMaterial();
		material.setColor(color);

		// Draw the axis line
		{
			final Stack<Vector3> vertices = new Stack<>();
			vertices.add(new Vector3()); // Origin
			vertices.add(axisDirecton); // Along axis

			final Pb3dLine line = new Pb3dLine(vertices, lineWidth);
			line.setMaterial(material);
			addChild(line);
		}

		// Draw prism at tip of axis
		{
			// Sizes scale with the inputs: length 1 and width 3 give 0.375 and 0.125.
			final Pb3dNPrism prism = new Pb3dNPrism(10, lineWidth / 8, length / 8);
			prism.setMaterial(material);
			prism.setPosition(axisDirecton);
			prism.rotate(rotationVector, 90.00);
			addChild(prism);
		}
	}
}
