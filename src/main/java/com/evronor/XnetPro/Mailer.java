/*
 * Starts a mail app's compose screen with address, subject and body filled in.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's mail composer.
 */
public class Mailer
{
	/**
	 * Starts a mail composer addressed to address (mailto:), with the subject and text filled in.
	 * The composer runs in its own task, so any context may start it.
	 */
	public static void sendEmail(Context context, String address, String subject, String text)
	{
		// A mailto: URI with ACTION_SENDTO lets only mail apps answer; if none is installed
		// startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
