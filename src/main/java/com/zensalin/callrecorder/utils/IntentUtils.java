package com.zensalin.callrecorder.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zensalin.automaticcallrecorder.R;

/**
 * Intents to mail the team and to open the translation and store pages. They throw when no app handles them, and
 * the callers tell the user so.
 */
public class IntentUtils {
    private static final String TEAM_MAIL = "team@mail.example";

    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TEAM_MAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.sendMail_subject));
        activity.startActivity(intent);
    }

    /** The page where users translate the app and report translation mistakes. */
    public static void openTranslation(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://files.example/callrecorder/translate.html")));
    }

    public static void openFullVersion(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
