/*
 * Declares a raw-typed Comparator subtype that adds no members.
 */
package com.bralara.common.util;

import java.util.Comparator;

public interface PbComparatorPlatform extends Comparator {
}
