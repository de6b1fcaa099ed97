package com.fenlator.newmeter;

import android.app.Activity;
import android.content.Intent;
import android.net.INetworkStatsService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlator.newmeter.stubs.NetworkStatsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The start: does the host's part under Robolectric. It registers the network statistics stand-in,
 * starts the manifest's launcher activity and prints the texts that its screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so a statistics query during setup finds it.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, new NetworkStatsStandIn().service());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Follows whatever activity the manifest marks as launcher; with none, launch is null and
        // this throws.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also checks ancestors, so text inside a hidden group is skipped; Buttons are
        // TextViews and print too.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
