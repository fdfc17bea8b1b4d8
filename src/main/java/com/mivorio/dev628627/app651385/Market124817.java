package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.widget.Toast;

/**
 * Store checks run in this order and only the first match is used. Google Play is the fallback.
 */
public class Market124817 {
    public void runIntent(Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Market124817_sublink);
        if (MarketUtils.isAmazonMarket()) {
            // Amazon
            String appName = MarketUtils.getAmazonAppId(url);
            // An empty app id shows a toast and opens nothing. The Samsung branch below fails
            // silently instead.
            if (appName.length() > 0) {
                final String amazonMarketUrlStr = "amzn://apps/" + appName;
                final String amazonMarketWebUrlStr = "http://www.amazon.com/gp/mas/dl/" + appName;
                MarketUtils.openUrl(context, amazonMarketUrlStr, amazonMarketWebUrlStr);
                Analytics.logEvent("Market", amazonMarketUrlStr, null);
                Analytics.trackEvent("Market", "Amazon", null);
                Analytics.commitEvent();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isSamsungMarket()) {
            // Samsung
            String samsungMarketUrl = MarketUtils.getSamsungMarketUrl(context, url);
            if (samsungMarketUrl != null && !samsungMarketUrl.equals("")) {
                MarketUtils.openUrl(context, samsungMarketUrl, samsungMarketUrl);
                Analytics.logEvent("Market", samsungMarketUrl, null);
                Analytics.trackEvent("Market", "Samsung Apps", null);
                Analytics.commitEvent();
            }
        } else {
            // Google
            String mUrl;
            String url2 = url;
            // Only the web URL differs here. "details?id=x" becomes
            // play.google.com/store/apps/details?id=x, and anything else goes directly under
            // /store/.
            if (url.startsWith("details?") || url.startsWith("developer?")) {
                mUrl = "market://" + url;
                url2 = "http://play.google.com/store/apps/" + url;
            } else {
                mUrl = "market://" + url;
                url2 = "http://play.google.com/store/" + url;
            }
            MarketUtils.openUrl(context, mUrl, url2);
            Analytics.logEvent("Market", mUrl, null);
            Analytics.trackEvent("Market", "Google Play", null);
            Analytics.commitEvent();
        }
        // Runs on every branch, even when no link was opened.
        Analytics.trackAction("Market");
        Analytics.dispatch();
    }
}
