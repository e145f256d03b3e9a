// Stand-in for the StartApp ad SDK: it keeps the app's calls working and contacts no ad network.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	public static void init(Context context, String developerId, String appId, boolean returnAds) {
	}
}
