package com.evronor.XnetPro;

import android.content.Context;
import android.content.res.Resources;

/**
 * Helper class to prep for and set up email Intent
 */
public class Email17544 {
    /**
     * Set up the email intent via call to Mailer.sendEmail()
     */
    public void runIntent(Context context) {
        // Address, subject and body text are all read from the application context's resources.
        Resources r = context.getApplicationContext().getResources();
        Mailer.sendEmail(context, r.getString(R.string.Email17544_address), r.getString(R.string.Email17544_subject), r.getString(R.string.Email17544_text));
    }
}
