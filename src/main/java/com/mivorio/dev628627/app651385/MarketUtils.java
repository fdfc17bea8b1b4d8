package com.mivorio.dev628627.app651385;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app-store links. A sublink is a Google Play path such as "details?id=PKG".
 */
public final class MarketUtils {
    /**
     * The store this build is for (build configuration); both false means Google Play.
     */
    static boolean amazonMarket = false;
    static boolean samsungMarket = false;

    public static boolean isAmazonMarket() {
        return amazonMarket;
    }

    public static boolean isSamsungMarket() {
        return samsungMarket;
    }

    /**
     * The Amazon Appstore query for a Play sublink: "details?id=PKG" gives "android?p=PKG",
     * "developer?id=NAME" gives "android?s=NAME&showAll=1"; anything else gives "".
     */
    public static String getAmazonAppId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        if (id == null || id.length() == 0) {
            return "";
        }
        if ("details".equals(uri.getHost())) {
            return "android?p=" + Uri.encode(id);
        }
        if ("developer".equals(uri.getHost())) {
            return "android?s=" + Uri.encode(id) + "&showAll=1";
        }
        return "";
    }

    /** "details?id=PKG" gives the Samsung Apps product page; anything else gives "". */
    public static String getSamsungMarketUrl(Context ctx, String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        if ("details".equals(uri.getHost()) && id != null && id.length() > 0) {
            return "samsungapps://ProductDetail/" + id;
        }
        return "";
    }

    /**
     * Opens marketUri in the store app, or webUrl in a browser when no app handles it; with
     * neither, a toast says so. ctx need not be an Activity.
     */
    public static void openUrl(Context ctx, String marketUri, String webUrl) {
        try {
            view(ctx, marketUri);
        } catch (ActivityNotFoundException e) {
            try {
                view(ctx, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context ctx, String uri) {
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
