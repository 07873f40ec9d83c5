// Stand-in for Fabric, a crash-reporting service that no registry serves: it does nothing but let the app
// start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
