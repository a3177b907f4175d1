/*
 * A thin subclass of Rajawali's Line3D that takes a stack of this project's Vector3 points and
 * passes them, with a thickness and either one color or several, to the matching superclass
 * constructor.
 */
package com.bralara.common.threed;

import com.bralara.common.math.Vector3;

import org.rajawali3d.primitives.Line3D;

import java.util.Stack;

/**
 * A line through the given points; Rajawali's {@link Line3D} does the work.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Pb3dLine extends Line3D {
    public Pb3dLine(Stack<Vector3> points, float thickness) {
        super((Stack) points, thickness);
    }

    public Pb3dLine(Stack<Vector3> points, float thickness, int color) {
        super((Stack) points, thickness, color);
    }

    public Pb3dLine(Stack<Vector3> points, float thickness, int[] colors) {
        super((Stack) points, thickness, colors);
    }
}
