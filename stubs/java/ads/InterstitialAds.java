/* Stand-in for an ad service: an interstitial request is only counted and logged. */
package ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAds{
    public static int requests;

    public static void request(Activity activity){
        requests++;
        Log.i("InterstitialAds","interstitial requested by "+activity.getClass().getSimpleName());
    }
}
