package com.welrovex.dkplat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ExternalBrowser {

    // opens the url in the phone's browser, outside the app
    public static void open(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
