/*
 * Compile-time debug switches for image and resource code; both off.
 */
package com.obdaro.android.common;

public interface DebugToggles {
	public static final boolean DEBUG_IMAGES = false;
	public static final boolean DEBUG_RESOURCES = false;
}
