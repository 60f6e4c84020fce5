// Stand-in (stubs/): the ad service is not part of this app and is not rebuilt; this loader shows no ad.
package com.prisanix.noniyaibnqaym;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Shows no ad; hides the ad layout. */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    /** Nothing to release. */
    public static void release(Context context) {
    }
}
