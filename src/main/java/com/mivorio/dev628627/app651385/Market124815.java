package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market124815 {
    public void runIntent(Context context) {

        Resources resources = context.getApplicationContext().getResources();
        String sublink = resources.getString(R.string.Market124815_sublink);
        if (MarketUtils.isAmazonMarket()) {
            String appId = MarketUtils.getAmazonAppId(sublink);
            // An empty app ID shows a toast instead of opening anything.
            if (appId.length() > 0) {
                String uri = "amzn://apps/" + appId;
                MarketUtils.openUrl(context, uri, "http://www.amazon.com/gp/mas/dl/" + appId);
                Analytics.logEvent("Market", uri, null);
                Analytics.trackEvent("Market", "Amazon", null);
                Analytics.commitEvent();
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isSamsungMarket()) {
            String samsungMarketUrl = MarketUtils.getSamsungMarketUrl(context, sublink);
            // A null or empty Samsung URL opens nothing and shows no toast.
            if (samsungMarketUrl != null && !samsungMarketUrl.equals("")) {
                MarketUtils.openUrl(context, samsungMarketUrl, samsungMarketUrl);
                Analytics.logEvent("Market", samsungMarketUrl, null);
                Analytics.trackEvent("Market", "Samsung Apps", null);
                Analytics.commitEvent();
            }
        } else {
            String uri = "market://" + sublink;
            // Detail and developer links go under "apps/": "details?id=x" gives
            // ".../store/apps/details?id=x", while "search?q=y" gives ".../store/search?q=y".
            MarketUtils.openUrl(context, uri,
                    (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) ?
                    "http://play.google.com/store/" + sublink :
                    "http://play.google.com/store/apps/" + sublink);
            Analytics.logEvent("Market", uri, null);
            Analytics.trackEvent("Market", "Google Play", null);
            Analytics.commitEvent();
        }
        Analytics.trackAction("Market");
        Analytics.dispatch();
    }
}
