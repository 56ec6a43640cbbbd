/*
 * Stand-in for the packer's loader of protected code. This project has no protected code, so
 * it loads nothing.
 */
package com.secneo.mmb;

import android.app.Application;

public class Helper {

	public static void install(Application application) {
	}
}
