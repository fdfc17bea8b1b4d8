/*
 * Opens the store listing named by the string resource Market124817_sublink, choosing Amazon,
 * Samsung or Google Play from MarketUtils checks in that order. Each branch builds a store-app URL
 * and a web fallback, passes both to MarketUtils.openUrl and logs the store used. The closing
 * Market action is tracked and dispatched whichever branch ran.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.widget.Toast;

public class Market124817 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market124817_sublink);
        if (MarketUtils.isAmazonMarket()) {
            // Amazon
            String appId = MarketUtils.getAmazonAppId(sublink);
            // An empty app id means the sublink held nothing usable for Amazon, so only a toast is
            // shown and nothing is opened or logged for this branch.
            if (appId.length() > 0) {
                final String amazonMarketUrlStr = "amzn://apps/" + appId;
                final String amazonMarketWebUrlStr = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketUtils.openUrl(context, amazonMarketUrlStr, amazonMarketWebUrlStr);
                Analytics.logEvent("Market", amazonMarketUrlStr, null);
                Analytics.trackEvent("Market", "Amazon", null);
                Analytics.commitEvent();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isSamsungMarket()) {
            // Samsung
            String samsungMarketUrl = MarketUtils.getSamsungMarketUrl(context, sublink);
            // A null or empty Samsung URL skips opening and logging without any message; only the
            // closing trackAction and dispatch still run.
            if (samsungMarketUrl != null && !samsungMarketUrl.equals("")) {
                MarketUtils.openUrl(context, samsungMarketUrl, samsungMarketUrl);
                Analytics.logEvent("Market", samsungMarketUrl, null);
                Analytics.trackEvent("Market", "Samsung Apps", null);
                Analytics.commitEvent();
            }
        } else {
            // Google
            String marketUrl;
            String webUrl = sublink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                marketUrl = "market://" + sublink;
                webUrl = "http://play.google.com/store/apps/" + sublink;
            } else {
                marketUrl = "market://" + sublink;
                webUrl = "http://play.google.com/store/" + sublink;
            }
            MarketUtils.openUrl(context, marketUrl, webUrl);
            Analytics.logEvent("Market", marketUrl, null);
            Analytics.trackEvent("Market", "Google Play", null);
            Analytics.commitEvent();
        }
        // Runs after every branch, including the Amazon toast and the skipped Samsung case.
        Analytics.trackAction("Market");
        Analytics.dispatch();
    }
}
