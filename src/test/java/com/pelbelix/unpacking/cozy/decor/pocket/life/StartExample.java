/*
 * A walkthrough that prints traffic instead of asserting: WJUtils messages print as "native <-"
 * and billing callbacks as "C# <-". It finds the launcher through the package manager and only
 * creates it. It installs the billing callback, then runs the rest of the lifecycle. It then sends
 * banner, rewarded and query messages and starts a purchase of coins_small, settling after every
 * step so posted and background work can answer.
 */
package com.pelbelix.unpacking.cozy.decor.pocket.life;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenvabex.googlemax.BillingManager;
import com.fenvabex.modules.ModuleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wj.utils.WJUtils;

/**
 * The start example (README): Robolectric starts the launcher activity of the manifest; this class plays the game's
 * side only: it hands in the two receivers, sends a few messages and a purchase, and prints every answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        WJUtils.setCppMessageReceiver((what, param, text) -> System.out.println("native <- " + what + " " + param + " " + text));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the example follows whatever
        // activity the manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Only create runs here, so the billing callback can be set after create and before start,
        // resume and visible.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, launch).create();
        BillingManager.getBillingUtils().setIabJniCallback(msg -> System.out.println("C# <- " + msg));
        activity.start().postCreate(null).resume().visible();
        settle();
        ask(0x1B62, "", false);
        ask(12, "0,0,-2", false);
        ask(52, "", true);
        ask(51, "level_end", false);
        ask(0x008A, "", true);
        ask(0xEA61, "", true);
        System.out.println("buy coins_small");
        BillingManager.getBillingUtils().initiatePurchaseFlow("coins_small");
        settle();
    }

    /**
     * With query set, the returning call is used and its answer printed; otherwise the message is
     * sent one-way and only the request is printed.
     */
    private static void ask(int what, String text, boolean query) throws InterruptedException {
        ModuleProvider game = ModuleProvider.get();
        if (query) {
            System.out.println("ask " + what + " -> " + game.onReceiveCppMessageAndReturn(what, text));
        } else {
            System.out.println("send " + what + " \"" + text + "\"");
            game.onReceiveCppMessage(what, text);
        }
        settle();
    }

    /** Runs the main looper and lets the billing's background threads answer. */
    private static void settle() throws InterruptedException {
        // Ten rounds of idle and a 50 ms sleep give about half a second, and each idle runs
        // whatever the background threads posted during the previous sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
