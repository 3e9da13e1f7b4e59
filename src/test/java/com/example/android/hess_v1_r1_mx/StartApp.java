/*
 * Starts the app's launcher activity under Robolectric and prints what appears. It prints the
 * dialog shown at start and the labels of its two buttons. After that dialog's positive button is
 * pressed, it prints each button that is shown and each toolbar menu item.
 */
package com.example.android.hess_v1_r1_mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/**
 * The start command (see README): starts the app as Android does, under Robolectric, and prints
 * what the start screen shows. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.bluetoothOn();
        FolderDocumentsProvider.register(Files.createTempDirectory("documents").toFile());
        // Resolves the activity that answers the MAIN/LAUNCHER intent within this package, as a
        // launcher would, instead of naming a class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.app().getPackageName());
        ResolveInfo launcher = TestSupport.app().getPackageManager().resolveActivity(launch, 0);
        // setup takes the activity through create, start and resume, so the start dialog is
        // already up when it returns.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        System.out.println("Started " + launcher.activityInfo.name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // The buttons are listed only after the dialog has been accepted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        printButtons(screen.getWindow().getDecorView());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
    }

    private static void printButtons(View view) {
        // Only buttons currently shown are printed. Any other view group is walked depth first
        // through all of its children.
        if (view instanceof Button && view.isShown()) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
