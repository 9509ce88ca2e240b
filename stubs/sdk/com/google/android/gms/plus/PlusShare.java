/*
 * Stand-in for com.google.android.gms.plus.PlusShare, the share API of Google+ (the service and
 * its library are retired; no registry serves them). Only what TellAFriend calls: a Builder that
 * makes a plain ACTION_SEND intent addressed to the Google+ app.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity launchingActivity) {
            intent.setPackage("com.google.android.apps.plus");
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            return this;
        }

        /** The link the post points to, kept beside the text. */
        public Builder setContentUrl(Uri uri) {
            intent.putExtra("content_url", uri.toString());
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
