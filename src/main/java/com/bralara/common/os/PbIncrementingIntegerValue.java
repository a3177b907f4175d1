/*
 * Returns 0, 1, 2 and so on, one value per call. It wraps to negative after Integer.MAX_VALUE.
 */
package com.bralara.common.os;

public class PbIncrementingIntegerValue {

	private int m_MessageCode = 0x00000000;

	public PbIncrementingIntegerValue() {
		super();
	}

	public int getNextMessageCode() {
		return m_MessageCode++;
	}

}
