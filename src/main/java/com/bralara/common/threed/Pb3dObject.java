package com.bralara.common.threed;

import org.rajawali3d.Object3D;

/**
 * A 3D object that groups children; Rajawali's {@link Object3D} does the work.
 */
public class Pb3dObject extends Object3D {
}
