package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.model.ShareType;

/**
 * Hands an article, or a text the popups page made, to the network the user picked: an e-mail to
 * write, the network's own app when it is installed, else the system's share chooser.
 */
public final class ShareLauncher {

    private ShareLauncher() {
    }

    /** Shares an article of the issue (or, without one, the issue's page) with its title and link. */
    public static void launch(Activity activity, Service service, ShareType type, Article article, String issueId, int page) {
        // Without an article, the share has no title and links to the page alone.
        String title = article != null ? article.getTitle() : "";
        String link = buildLink(service, issueId, article != null ? article.getId() : null, page);
        // With title "Rates rise", the text is "Rates rise\n<service
        // url>/article?issue=<issue>&page=3&id=<article>". With no title, it is the link alone.
        String text = TextUtils.isEmpty(title) ? link : title + "\n" + link;
        start(activity, type, title, text);
    }

    /** Shares the text the page made. */
    public static void launch(Activity activity, Service service, ShareType type, String data) {
        start(activity, type, "", data);
    }

    /** The service's address of the article, or of the page when there is no article. */
    static String buildLink(Service service, String issueId, String articleId, int page) {
        // Uri.Builder encodes each query value. The id is added only for an article, so a page
        // share ends at "page=<n>".
        Uri.Builder builder = Uri.parse(ResourceUrl.serviceUrls.getServiceUrl(service)).buildUpon()
                .appendPath("article")
                .appendQueryParameter("issue", issueId)
                .appendQueryParameter("page", String.valueOf(page));
        if (!TextUtils.isEmpty(articleId)) {
            builder.appendQueryParameter("id", articleId);
        }
        return builder.build().toString();
    }

    private static void start(Activity activity, ShareType type, String subject, String text) {
        Intent intent;
        if (type == ShareType.Email) {
            // A bare "mailto:" lets any mail app take it and leaves the recipient to the user.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            String appPackage = packageOf(type);
            if (appPackage != null) {
                intent.setPackage(appPackage);
                // The network's app is not installed. The package is cleared first so that the
                // chooser offers every app that takes plain text.
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    intent.setPackage(null);
                    intent = Intent.createChooser(intent, subject);
                }
            } else {
                intent = Intent.createChooser(intent, subject);
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The app of a network; null for General (and e-mail, which any mail app takes). */
    private static String packageOf(ShareType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case Facebook:
                return "com.facebook.katana";
            case Twitter:
                return "com.twitter.android";
            case Instapaper:
                return "com.instapaper.android";
            case Evernote:
                return "com.evernote";
            case OneNote:
                return "com.microsoft.office.onenote";
            default:
                return null;
        }
    }
}
