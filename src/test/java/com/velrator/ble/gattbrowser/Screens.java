/*
 * Drives the app's activities under Robolectric in the order a user reaches them: it launches the
 * scan screen, waits until a BleHost's devices are listed, taps Connect and builds the device
 * screen from the intent that the tap started, then taps a characteristic row and builds its
 * control screen the same way. Each step waits with BleHost.runUntil, which idles the main looper
 * until a condition holds and throws after ten seconds. Callers therefore get screens whose queued
 * work has already run. The text and dialog helpers let tests read views and answer the most
 * recent AlertDialog.
 */
package com.velrator.ble.gattbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrator.ble.gattbrowser.host.BleHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opens the app's screens the way the app itself goes from one to the next. */
final class Screens {
    private Screens() {
    }

    static DeviceInfoActivity scanScreen() {
        // The package manager's launch intent is the MAIN/LAUNCHER intent from the manifest, so
        // the activity starts as it would from the home screen; setup() takes it through create,
        // start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(DeviceInfoActivity.class, launch).setup().get();
    }

    /** The scan screen once it lists every device of the host. */
    static DeviceInfoActivity scanned(BleHost host) {
        DeviceInfoActivity activity = scanScreen();
        ListView list = activity.findViewById(R.id.list_view);
        // advertise() returns the number of running scans, so this loops until the activity's scan
        // has started and has received one result per device.
        BleHost.runUntil(() -> host.advertise() > 0);
        // getChildCount counts only laid-out rows, so this holds only when every device's row fits
        // on the screen.
        BleHost.runUntil(() -> list.getChildCount() == host.devices.size());
        return activity;
    }

    /** Taps the Connect button of the scan screen's row and opens the device screen, connected. */
    static CharacteristicInfoActivity deviceScreen(DeviceInfoActivity scanScreen, int row) {
        ListView list = scanScreen.findViewById(R.id.list_view);
        // The row index counts visible children of the list, not adapter positions.
        list.getChildAt(row).findViewById(R.id.connect_button).performClick();
        // Robolectric records the started intent instead of launching it, so the next screen is
        // built here from that intent.
        Intent intent = shadowOf(scanScreen).getNextStartedActivity();
        CharacteristicInfoActivity activity =
                Robolectric.buildActivity(CharacteristicInfoActivity.class, intent).setup().get();
        // A child in service_container means the device screen has begun listing discovered
        // services.
        BleHost.runUntil(() -> ((android.view.ViewGroup) activity.findViewById(R.id.service_container)).getChildCount() > 0);
        return activity;
    }

    /** Taps the characteristic's row on the device screen and opens its screen. */
    static CharacteristicControlActivity characteristicScreen(CharacteristicInfoActivity deviceScreen, String uuid) {
        clickCharacteristic(deviceScreen, uuid);
        Intent intent = shadowOf(deviceScreen).getNextStartedActivity();
        CharacteristicControlActivity activity =
                Robolectric.buildActivity(CharacteristicControlActivity.class, intent).setup().get();
        // The screen sets characteristic asynchronously; the extra runUntil(() -> true) idles the
        // main looper once more so that work it posted afterwards has run too.
        BleHost.runUntil(() -> activity.characteristic != null);
        BleHost.runUntil(() -> true);
        return activity;
    }

    /**
     * Searches adapter items rather than visible rows, so it also finds characteristics that are
     * scrolled out of view. It clicks the first row whose uuid matches and throws AssertionError
     * when no ServiceListView has one.
     */
    static void clickCharacteristic(CharacteristicInfoActivity deviceScreen, String uuid) {
        android.view.ViewGroup services = deviceScreen.findViewById(R.id.service_container);
        for (int i = 0; i < services.getChildCount(); i++) {
            if (services.getChildAt(i) instanceof ServiceListView) {
                ListView list = (ListView) services.getChildAt(i);
                for (int j = 0; j < list.getCount(); j++) {
                    if (((CharacteristicInfo) list.getItemAtPosition(j)).uuid.equals(uuid)) {
                        shadowOf(list).performItemClick(j);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("No row for " + uuid);
    }

    static String text(Activity activity, int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    static AlertDialog latestDialog() {
        // Returns null if no dialog has been shown yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper once so that the work the button's listener posted has run before
        // the caller asserts.
        BleHost.runUntil(() -> true);
    }
}
