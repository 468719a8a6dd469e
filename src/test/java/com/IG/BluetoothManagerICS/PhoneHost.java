/*
 * Sets up a Robolectric phone for the app and reads its screen back as text. phone() must run
 * before device(), launch() or the tests' helpers, because it enables the default adapter and
 * stores the headset proxy in the static headset field that tests read afterwards. device() builds
 * bonded or unbonded remote devices, launch() starts the activity from the manifest's launcher
 * intent, and row() renders one list row as text. start() is a test of its own that loads bonded
 * devices from a file and prints the screen.
 */
package com.IG.BluetoothManagerICS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: runs the app on its host as a phone would (mvn -q test -Dtest=PhoneHost). Robolectric is the
 * phone; this class does the host's part only and prints what the screen shows. The tests use its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    /**
     * Replaced by each phone() call, so it refers to the proxy of the most recently set-up phone.
     */
    static BluetoothHeadset headset;

    /** Install and phone: grants the manifest's permissions, switches Bluetooth on, connects the headset profile service. */
    static BluetoothAdapter phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the manifest requests, so the activity runs with the
        // grants an install would give.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Phone");
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return adapter;
    }

    /** A device the phone knows, by address, class and name; the phone's stack bonds and unbonds it on request. */
    static BluetoothDevice device(String address, int deviceClass, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // setCreatedBond(true) lets createBond on this device succeed, which the Pair job relies
        // on.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** The manifest's MAIN/LAUNCHER intent, as the launcher finds it. */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The launcher starts the app. */
    static ActivityController<BluetoothManagerActivity> launch() {
        // setup() runs create, start and resume, and the idle then runs anything those steps
        // posted before the caller looks.
        ActivityController<BluetoothManagerActivity> controller = Robolectric.buildActivity(BluetoothManagerActivity.class, launcher()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Each row as the list shows it: description, name, type. */
    static String row(BluetoothManagerActivity activity, int position) {
        View row = activity.p_ListPBDeviceadapter.getView(position, null, (ListView) activity.findViewById(R.id.lv_PaierdDevices));
        return ((TextView) row.findViewById(R.id.my_name)).getText() + " | " + ((TextView) row.findViewById(R.id.f_name)).getText()
                + " | " + ((TextView) row.findViewById(R.id.type_desc)).getText();
    }

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = phone();
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        // The path is relative to the working directory. Each line holds an address, a hex class
        // and a name that may contain spaces, so it is split into at most three fields, and lines
        // starting with # or left blank are skipped.
        for (String line : Files.readAllLines(Paths.get("stubs/paired-devices.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] field = line.trim().split("\\s+", 3);
                paired.add(device(field[0], Integer.parseInt(field[1], 16), field[2], BluetoothDevice.BOND_BONDED));
            }
        }
        shadowOf(adapter).setBondedDevices(paired);
        BluetoothManagerActivity activity = launch().get();
        System.out.println("Title: " + activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.textView1)).getText() + " "
                + ((TextView) activity.findViewById(R.id.DeviceName)).getText());
        for (int i = 0; i < activity.p_ListPBDeviceadapter.getCount(); i++) {
            System.out.println(row(activity, i));
        }
    }
}
