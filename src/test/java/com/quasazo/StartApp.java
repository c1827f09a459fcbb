/*
 * Builds the manifest's launcher activity with Robolectric and prints an outline of its visible
 * views. start finds the class, sets the activity up and hands its decor view to print. print
 * walks the view tree depth first.
 */
package com.quasazo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (run.sh start, not a test): Robolectric creates PartyPlayerApplication, the manifest's
 * launcher activity is launched against the local stand-ins, and what its screen shows is printed.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The activity class is taken from the package manager's launch intent, so it follows the
        // manifest rather than a fixed class name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle(500);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are checked before TextView because both extend it, so each view
        // prints in one format only.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println("  (" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
