package com.bralara.common.threed;

import org.rajawali3d.primitives.NPrism;

/**
 * A prism with {@code sides} sides; Rajawali's {@link NPrism} does the work.
 */
public class Pb3dNPrism extends NPrism {
    public Pb3dNPrism(int sides, double radius, double height) {
        super(sides, radius, height);
    }
}
