package com.bralara.common.threed;

import org.rajawali3d.materials.Material;

/**
 * A 3D object's material (color or vertex colors); Rajawali's {@link Material} does the work.
 */
public class Pb3dMaterial extends Material {
}
