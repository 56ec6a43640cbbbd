/*
 * Stand-in for the Dongxin SDK's initialiser (not served by any registry). It does no set-up;
 * CURRENT_SHANGYONG stays -1 unless a test changes it.
 */
package com.dongxin.openapi;

import android.content.Context;

public class DxInitializer {

	public static int CURRENT_SHANGYONG = -1;

	public DxInitializer(Context context) {
	}
}
