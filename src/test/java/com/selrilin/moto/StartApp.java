/*
 * Starts the stub server and launches whichever activity the manifest marks as the launcher, built
 * through its full create, start and resume sequence. It then prints that activity's class name
 * and title, followed by the text of every visible TextView in its window. The print walks the
 * view tree depth-first, so text appears in layout order.
 */
package com.selrilin.moto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrilin.moto.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: brings up the server replacement, launches the manifest's launcher activity under
 * Robolectric and prints the screen that shows. Run by the README's start command, not by the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started here directly, because this class does not extend ScreenTest.
        StubServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selrilin.moto");
        // The activity class is loaded by the name in the launch intent, so this follows whatever
        // the manifest declares.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Buttons and EditTexts are TextViews too, so they are printed as well. A hint is added in
     * brackets whenever one is set, even an empty one.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
