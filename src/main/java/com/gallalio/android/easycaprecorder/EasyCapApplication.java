package com.gallalio.android.easycaprecorder;

import android.app.Application;

/**
 * The application object. FloatingLayout asks it whether the app is exiting before it attaches a
 * floating preview; nothing in the app ends the process that way, so it never is.
 */
public final class EasyCapApplication extends Application {
	public boolean isExiting() {
		return false;
	}
}
