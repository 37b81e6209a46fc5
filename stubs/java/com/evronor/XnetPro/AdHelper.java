package com.evronor.XnetPro;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which this build does not have: it shows no ad. The ad
 * container is left empty.
 */
public class AdHelper
{
	/** Would load a content ad into container; the stand-in leaves it empty. */
	public static void loadContentAd(Activity activity, LinearLayout container)
	{
	}

	/** Would resume the ad service after the activity resumes; the stand-in has nothing to resume. */
	public static void resume()
	{
	}
}
