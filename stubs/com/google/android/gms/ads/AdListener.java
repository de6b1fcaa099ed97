// Stand-in for AdMob's ad listener, which no registry serves here.
package com.google.android.gms.ads;

/**
 * Only onAdClosed here; AdMob's AdListener has more callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
