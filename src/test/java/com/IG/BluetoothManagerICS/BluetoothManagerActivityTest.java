/*
 * Drives BluetoothManagerActivity through Robolectric, with one test per job and further tests for
 * the rules beneath the jobs. Each test starts from the phone that phone() builds: Bluetooth is
 * on, the adapter is named "Phone", a headset profile proxy is present and two devices are bonded.
 * A test then launches the activity with PhoneHost.launch() and acts on it through broadcasts,
 * clicks, dialog buttons and menu picks. After each action it idles the main looper so queued work
 * runs. It then checks rows, icons, titles, toasts, notifications and the database. The helpers
 * read the screen back: rows() as text, icon() as drawable resource ids and menuOf() as
 * context-menu titles.
 */
package com.IG.BluetoothManagerICS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ../shared/JOBS.md, each run through BluetoothManagerActivity on the Robolectric phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerActivityTest {
    /**
     * Used both to build the headset and to read its description and connect count back from
     * BDeviceSqlHelper, which is keyed by address.
     */
    private static final String HEADSET_ADDRESS = "00:11:22:33:44:01";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are rebuilt before every test by phone(), so no test sees devices or adapter state
     * left by another.
     */
    private BluetoothAdapter adapter;
    private BluetoothDevice headset;
    private BluetoothDevice smartphone;

    /**
     * Runs before each test. A test that needs other bonded devices calls pair() again afterwards.
     */
    @Before
    public void phone() throws Exception {
        adapter = PhoneHost.phone();
        headset = PhoneHost.device(HEADSET_ADDRESS, 0x240404, "Headset", BluetoothDevice.BOND_BONDED);
        smartphone = PhoneHost.device("00:11:22:33:44:02", 0x5A020C, "Smartphone", BluetoothDevice.BOND_BONDED);
        pair(headset, smartphone);
    }

    /**
     * Replaces the adapter's whole bonded set rather than adding to it, so pair(headset, second)
     * leaves the smartphone unbonded.
     */
    private void pair(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
    }

    /**
     * Runs every task queued on the main looper, so receivers, posted runnables and dialog
     * callbacks have finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's broadcast about a device. */
    private void broadcast(String action, BluetoothDevice device) {
        // Callers pass null as the device for adapter-wide actions such as ACTION_STATE_CHANGED,
        // ACTION_SCAN_MODE_CHANGED and ACTION_DISCOVERY_FINISHED.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Without this idle the activity's receiver would not yet have handled the broadcast when
        // the caller asserts.
        idle();
    }

    /**
     * Builds an unbonded device and announces it as found by discovery. It then shows as an
     * unpaired row, for example "Speaker Not paired | Speaker | Audio_Video".
     */
    private BluetoothDevice found(String address, int deviceClass, String name) {
        BluetoothDevice device = PhoneHost.device(address, deviceClass, name, BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        return device;
    }

    /**
     * Returns one string per adapter item, in adapter order, each formatted by PhoneHost.row as
     * description | name | type.
     */
    private static List<String> rows(BluetoothManagerActivity activity) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < activity.p_ListPBDeviceadapter.getCount(); i++) {
            rows.add(PhoneHost.row(activity, i));
        }
        return rows;
    }

    /**
     * Renders the row at an adapter position afresh and returns the resource id its ImageView was
     * created from. For example, R.id.iv_Connect of a connected headset gives R.drawable.connect.
     */
    private static int icon(BluetoothManagerActivity activity, int position, int id) {
        View row = activity.p_ListPBDeviceadapter.getView(position, null, (ListView) activity.findViewById(R.id.lv_PaierdDevices));
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps (or long-presses) the device's row and returns the titles of the context menu it opens. */
    private static List<String> menuOf(BluetoothManagerActivity activity, String name, boolean longPress) {
        // Adapter item i sits at list position i + 1, because list position 0 is not a device row
        // (job 10 checks that it is disabled). The search therefore starts at 1 and compares item
        // position - 1. The name must be in the adapter, because the loop has no other stop.
        ListView list = activity.findViewById(R.id.lv_PaierdDevices);
        int position = 1;
        while (!activity.p_ListPBDeviceadapter.getItem(position - 1).getName().equals(name)) {
            position++;
        }
        // Scrolls the row into view, then lets 100 ms of looper time pass so the list lays out its
        // children before getChildAt reads them.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Children are numbered from the first visible position, not from the top of the list, so
        // the index must be shifted.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (longPress) {
            row.performLongClick();
        } else {
            // A tap goes through the list's item-click path with the row's position and id. A long
            // press goes through the row view's own long-click.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        idle();
        // The context menu opens as the latest AlertDialog. Its adapter items are MenuItems, and
        // their titles are collected in display order.
        List<String> titles = new ArrayList<String>();
        AlertDialog menu = dialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            titles.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks an item of the open context menu. */
    private static void pick(List<String> menu, String title) {
        // Clicks the item by its index in the titles from menuOf, so that menu's dialog must still
        // be the latest one.
        shadowOf(dialog()).clickOnItem(menu.indexOf(title));
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Checks the dialog's text field shows the old text, then types the new one. */
    private static void type(AlertDialog dialog, String old, String text) {
        // The dialog's custom view is cast straight to EditText, so this works only for dialogs
        // whose whole view is the text field.
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals(old, field.getText().toString());
        field.setText(text);
    }

    private static String title(Activity activity) {
        return activity.getTitle().toString();
    }

    private static MenuItem option(Activity activity, String title) {
        // Fills a fresh RoboMenu through the activity's own onCreateOptionsMenu. It returns the
        // first item whose title matches, or null when none matches.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    // Job 1
    @Test
    public void launchListsPairedDevicesWithTheirTypes() {
        // The headset is added to the proxy's connected devices before launch. That makes its row
        // show the connect icon, while the smartphone shows disconnect.
        shadowOf(PhoneHost.headset).addConnectedDevice(headset);
        BluetoothManagerActivity activity = PhoneHost.launch().get();

        assertEquals("Phone", ((TextView) activity.findViewById(R.id.DeviceName)).getText().toString());
        // Before any description is edited, the first column repeats the device name.
        assertEquals(Arrays.asList("Headset | Headset | Audio_Video (Headset)", "Smartphone | Smartphone | Phone (Smart)"),
                rows(activity));
        assertEquals(R.drawable.headset, icon(activity, 0, R.id.icon));
        assertEquals(R.drawable.connect, icon(activity, 0, R.id.iv_Connect));
        assertEquals(R.drawable.phone, icon(activity, 1, R.id.icon));
        assertEquals(R.drawable.disconnect, icon(activity, 1, R.id.iv_Connect));
    }

    // Job 2, with a refusal
    @Test
    public void bluetoothOffAtLaunchAsksToTurnItOn() {
        // With Bluetooth off, the activity asks for it through startActivityForResult and lists
        // nothing until the result arrives.
        shadowOf(adapter).setEnabled(false);
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(rows(activity).isEmpty());

        // The adapter is switched on before RESULT_OK is delivered, as a real enable would be. The
        // two bonded devices are then listed.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(2, rows(activity).size());

        // A second launch makes its own request, and cancelling that request finishes the new
        // activity.
        shadowOf(adapter).setEnabled(false);
        BluetoothManagerActivity refused = PhoneHost.launch().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }

    // Job 3
    @Test
    public void bluetoothTurnedOffAsksToTurnItOnOrClose() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // The shadow adapter is switched off first, so it already reports off when the
        // ACTION_STATE_CHANGED broadcast arrives.
        shadowOf(adapter).setEnabled(false);
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null);

        AlertDialog dialog = dialog();
        assertEquals("Bluetooth state is off", shadowOf(dialog).getTitle().toString());
        assertEquals("Turn on bluetooth", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button closes the app. The positive one, labelled "Turn on bluetooth", is
        // only checked for its text.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    // Job 4
    @Test
    public void phoneWithoutBluetoothSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create() is run. The activity shows its toast and starts finishing there, and the
        // test checks both before destroying it.
        ActivityController<BluetoothManagerActivity> controller =
                Robolectric.buildActivity(BluetoothManagerActivity.class, PhoneHost.launcher()).create();

        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    // Job 5
    @Test
    public void editButtonRenamesThePhone() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // The Edit dialog must start with the adapter's current name. Its OK button then writes
        // the new name to both the adapter and the DeviceName view.
        activity.findViewById(R.id.Edit).performClick();
        AlertDialog dialog = dialog();
        type(dialog, "Phone", "Kitchen phone");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Kitchen phone", adapter.getName());
        assertEquals("Kitchen phone", ((TextView) activity.findViewById(R.id.DeviceName)).getText().toString());
    }

    // Job 6, and the sort's rule that paired devices come first
    @Test
    public void scanListsFoundDevicesAndCountsThem() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // The Scan button starts discovery and sets the title while discovery runs.
        activity.findViewById(R.id.Scan).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals("Scan for devices", title(activity));

        // The speaker is reported twice and the bonded headset once, yet the finished title counts
        // 1. Repeats and bonded devices are therefore not counted.
        BluetoothDevice speaker = found("00:11:22:33:44:03", 0x240414, "Speaker");
        broadcast(BluetoothDevice.ACTION_FOUND, speaker);
        broadcast(BluetoothDevice.ACTION_FOUND, headset);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);

        assertEquals("1 Devices was found", title(activity));
        // The unpaired speaker sorts after both paired devices even though it is an audio device
        // like the headset, and its description column carries "Not paired".
        assertEquals(Arrays.asList("Headset | Headset | Audio_Video (Headset)", "Smartphone | Smartphone | Phone (Smart)",
                "Speaker Not paired | Speaker | Audio_Video"), rows(activity));
    }

    // Job 7
    @Test
    public void discMakesThePhoneDiscoverableForThirtySeconds() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        Button disc = activity.findViewById(R.id.Disc);
        // Disc uses startActivity, not startActivityForResult, and puts a 30 second duration in
        // the extra.
        disc.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(30, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // The button changes only on ACTION_SCAN_MODE_CHANGED. It shows a blue countdown label
        // while the mode is discoverable and returns to "Disc" in black once the mode is
        // connectable only.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        broadcast(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, null);
        assertEquals("Wait 30 sec...", disc.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.blue), disc.getCurrentTextColor());
        assertEquals("Local device is discoverable for 30 sec", title(activity));

        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        broadcast(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED, null);
        assertEquals("Disc", disc.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.black), disc.getCurrentTextColor());
    }

    // Job 8
    @Test
    public void clearRemovesUnpairedDevices() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // One found device makes three rows: the two paired devices plus the unpaired speaker.
        found("00:11:22:33:44:03", 0x240414, "Speaker");
        assertEquals(3, rows(activity).size());

        activity.findViewById(R.id.Clear).performClick();
        assertEquals(2, rows(activity).size());
        assertEquals("All unpaired devices was cleared", title(activity));
        // A long press explains the button in a toast instead of clearing anything.
        activity.findViewById(R.id.Clear).performLongClick();
        assertEquals("Clear unpaired devices", ShadowToast.getTextOfLatestToast());
    }

    // Job 9
    @Test
    public void filterSpinnerShowsOneTypeOrAll() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        Spinner spinner = activity.findViewById(R.id.mySpinner);
        // Spinner position 2 keeps only phones, and position 0, "All", shows every device again.
        // The idle lets each selection reach the activity's listener.
        spinner.setSelection(2);
        idle();
        assertEquals(Arrays.asList("Smartphone | Smartphone | Phone (Smart)"), rows(activity));
        spinner.setSelection(0);
        idle();
        assertEquals("All", spinner.getSelectedItem());
        assertEquals(2, rows(activity).size());
    }

    // Job 10
    @Test
    public void deviceMenuDependsOnItsState() {
        shadowOf(PhoneHost.headset).addConnectedDevice(headset);
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // Three states whose menus differ: the headset connected, the smartphone bonded but idle,
        // and the speaker only found.
        found("00:11:22:33:44:03", 0x240414, "Speaker");

        // The connected headset offers Disconnect, the idle smartphone offers Delete but no
        // Connect, and the unpaired speaker offers Pair instead of Delete. A long press gives the
        // same menu as a tap.
        assertEquals(Arrays.asList("Edit Description", "Disconnect", "Delete"), menuOf(activity, "Headset", false));
        assertEquals(Arrays.asList("Edit Description", "Delete"), menuOf(activity, "Smartphone", true));
        assertEquals(Arrays.asList("Edit Description", "Pair"), menuOf(activity, "Speaker", false));
        // List position 0 is disabled, which is why menuOf counts device rows from position 1.
        assertFalse(((ListView) activity.findViewById(R.id.lv_PaierdDevices)).getAdapter().isEnabled(0));
    }

    // Job 11
    @Test
    public void editDescriptionIsStoredAndShownAfterRestart() throws Exception {
        // Kept as a controller so the activity can be destroyed and a second launch can show what
        // was stored.
        ActivityController<BluetoothManagerActivity> controller = PhoneHost.launch();
        pick(menuOf(controller.get(), "Headset", false), "Edit Description");
        AlertDialog dialog = dialog();
        type(dialog, "Headset", "My headset");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The new description lands in three places: the activity's list item, the database row
        // for the address, and the device's alias.
        assertEquals("My headset", controller.get().p_PBDeviceDataList.GetItemByAddress(HEADSET_ADDRESS).getMyName());
        assertEquals("My headset", new BDeviceSqlHelper(app).GetMyName(HEADSET_ADDRESS));
        assertEquals("My headset", headset.getAlias());
        controller.destroy();
        // A fresh phone() and a new launch still show "My headset", so the description outlives
        // the activity.
        PhoneHost.phone();
        assertEquals("My headset | Headset | Audio_Video (Headset)", rows(PhoneHost.launch().get()).get(0));
    }

    // Job 12
    @Test
    public void pairBondsAFoundDevice() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        BluetoothDevice speaker = found("00:11:22:33:44:03", 0x240414, "Speaker");
        // Pair sets the title at once, and the bond completes immediately because PhoneHost.device
        // set createdBond.
        pick(menuOf(activity, "Speaker", false), "Pair");
        assertEquals("Pair with Speaker", title(activity));
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());

        // The "paired at" title and the row change are checked only after
        // ACTION_BOND_STATE_CHANGED arrives.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, speaker);
        assertTrue(title(activity).startsWith("Speaker was paired at "));
        // Once bonded, the speaker loses "Not paired" and sorts first, ahead of the headset.
        assertEquals("Speaker | Speaker | Audio_Video", rows(activity).get(0));
    }

    // Job 13
    @Test
    public void deleteAsksThenUnbonds() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        pick(menuOf(activity, "Smartphone", false), "Delete");
        AlertDialog dialog = dialog();
        // Delete asks first, in a dialog titled with the device name. Only the positive button
        // unbonds.
        assertEquals("Delete Smartphone ?", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothDevice.BOND_NONE, smartphone.getBondState());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, smartphone);
        assertTrue(title(activity).startsWith("Smartphone was unpaired at "));
        // After the unbond broadcast the smartphone is dropped from the list rather than kept as
        // an unpaired row.
        assertEquals(Arrays.asList("Headset | Headset | Audio_Video (Headset)"), rows(activity));
    }

    // Job 14
    @Test
    public void connectDisconnectsTheOtherHeadsetFirst() {
        BluetoothDevice second = PhoneHost.device("00:11:22:33:44:04", 0x240404, "Second headset", BluetoothDevice.BOND_BONDED);
        // pair() replaces the bonded set, so only the two headsets are listed here.
        pair(headset, second);
        shadowOf(PhoneHost.headset).addConnectedDevice(headset);
        BluetoothManagerActivity activity = PhoneHost.launch().get();

        // Connecting the second headset first disconnects the connected one and waits. The second
        // is connected only once ACTION_ACL_DISCONNECTED for the first arrives.
        pick(menuOf(activity, "Second headset", false), "Connect");
        assertTrue(PhoneHost.headset.getConnectedDevices().isEmpty());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertEquals(Arrays.asList(second), PhoneHost.headset.getConnectedDevices());
        assertEquals("Connect with Second headset", title(activity));

        // The ACL broadcast marks the second headset as connected, so its menu now offers
        // Disconnect.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, second);
        pick(menuOf(activity, "Second headset", false), "Disconnect");
        assertTrue(PhoneHost.headset.getConnectedDevices().isEmpty());
    }

    // Job 15, counting each connection once
    @Test
    public void connectionBroadcastsTrackTheDevice() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs two full connect and disconnect cycles. The proxy's connected list is changed
        // before each broadcast, so the icon the activity reads agrees with the event.
        for (int i = 0; i < 2; i++) {
            shadowOf(PhoneHost.headset).addConnectedDevice(headset);
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
            assertTrue(title(activity).startsWith("Headset was connected at "));
            assertEquals(R.drawable.connect, icon(activity, 0, R.id.iv_Connect));
            shadowOf(PhoneHost.headset).removeDevice(headset);
            broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        }
        assertTrue(title(activity).startsWith("Headset was disconnected at "));
        assertEquals(R.drawable.disconnect, icon(activity, 0, R.id.iv_Connect));
        // Only the first notification is checked, and its ticker text names the event.
        assertEquals("Headset was connected", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
        // The count is 2, one per ACTION_ACL_CONNECTED across the two cycles, so each connection
        // is counted once.
        assertEquals(2, new BDeviceSqlHelper(app).GetConnectCount(HEADSET_ADDRESS));
    }

    // Job 16
    @Test
    public void scoCheckboxRoutesMusicToTheHeadset() {
        shadowOf(PhoneHost.headset).addConnectedDevice(headset);
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        CheckBox sco = activity.findViewById(R.id.CBoxSco);
        // Checking the box while a headset is connected puts audio into call mode with SCO on.
        sco.performClick();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
        assertEquals("Route music to Headset", ShadowToast.getTextOfLatestToast());

        // Simulates a call ending. The mode stays normal at first, but within 7 seconds of looper
        // time the activity has put call mode back.
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        // Unchecking restores normal mode and turns SCO off.
        sco.performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        // The box is checked again. Then an ACTION_SCO_AUDIO_STATE_CHANGED broadcast without a
        // state extra, sent while the mode is normal, unchecks it.
        sco.performClick();
        audio.setMode(AudioManager.MODE_NORMAL);
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        idle();
        assertFalse(sco.isChecked());
    }

    // Job 17
    @Test
    public void optionsMenuStartsAndCloses() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // The options menu is driven directly through onOptionsItemSelected, using items found by
        // option().
        activity.onOptionsItemSelected(option(activity, "Call"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(option(activity, "Share"));
        // Share is wrapped in a chooser, and the ACTION_SEND intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        activity.onOptionsItemSelected(option(activity, "BT Settings"));
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(option(activity, "Exit"));
        assertTrue(activity.isFinishing());

        // A second instance is needed because the first has finished. "Close BT and Exit" also
        // disables the adapter.
        BluetoothManagerActivity again = PhoneHost.launch().get();
        again.onOptionsItemSelected(option(again, "Close BT and Exit"));
        assertFalse(adapter.isEnabled());
        assertTrue(again.isFinishing());
    }

    // Job 18
    @Test
    public void backKeyAsksBeforeClosing() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // Only the key-down event is sent, and that alone opens the exit dialog without finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = dialog();
        assertEquals("Exit request", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // Job 19
    @Test
    public void notificationInstanceFinishesItself() {
        // This launch handles the ACL broadcast and posts the notification whose content intent is
        // replayed below.
        PhoneHost.launch();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();

        // Started from the notification's saved intent, the new instance finishes in onCreate and
        // cancels every notification. Destroying it must not kill the process.
        ActivityController<BluetoothManagerActivity> started = Robolectric.buildActivity(BluetoothManagerActivity.class, intent).create();
        assertTrue(started.get().isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        started.destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // Before the phone's headset service connects, or after it goes: rows, SCO box and Connect
    @Test
    public void withoutTheHeadsetServiceRowsScoAndConnectStillWork() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        // Closing the proxy after launch takes the headset service away. The activity must then
        // draw the headset as disconnected, refuse SCO with a toast and leave the title unchanged
        // on Connect.
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, PhoneHost.headset);

        assertEquals(R.drawable.disconnect, icon(activity, 0, R.id.iv_Connect));
        CheckBox sco = activity.findViewById(R.id.CBoxSco);
        sco.performClick();
        assertFalse(sco.isChecked());
        assertEquals("No audio device was connected", ShadowToast.getTextOfLatestToast());
        pick(menuOf(activity, "Headset", false), "Connect");
        assertFalse(title(activity).startsWith("Connect with"));
    }

    // The rules the jobs rest on

    @Test
    public void sortPutsConnectedThenMostUsedFirstWithinAType() {
        BluetoothDevice second = PhoneHost.device("00:11:22:33:44:04", 0x240404, "Second headset", BluetoothDevice.BOND_BONDED);
        pair(headset, second);
        BDeviceSqlHelper database = new BDeviceSqlHelper(app);
        // The database row is inserted before its count is set. A count of 5 puts "Second headset"
        // first while neither headset is connected.
        database.insert(second.getAddress(), "Second headset");
        database.SetConnectCount(second.getAddress(), 5);
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        assertEquals("Second headset", activity.p_ListPBDeviceadapter.getItem(0).getName());

        // The ACL broadcast alone, without any change to the proxy's connected list, moves Headset
        // ahead despite its lower count.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        assertEquals("Headset", activity.p_ListPBDeviceadapter.getItem(0).getName());
    }

    @Test
    public void databaseAnswersUnknownDevicesAndNamesEmptyDescriptions() {
        BDeviceSqlHelper database = new BDeviceSqlHelper(app);
        // An address the database has never seen answers an empty description and a zero count.
        assertEquals("", database.GetMyName("00:00:00:00:00:00"));
        assertEquals(0, database.GetConnectCount("00:00:00:00:00:00"));

        // A null description stays empty on insert, while SetMyName with an empty or null value
        // stores "Set Name".
        database.insert(HEADSET_ADDRESS, null);
        assertEquals("", database.GetMyName(HEADSET_ADDRESS));
        database.SetMyName(HEADSET_ADDRESS, "");
        assertEquals("Set Name", database.GetMyName(HEADSET_ADDRESS));
        database.SetMyName(HEADSET_ADDRESS, "Headset");
        database.SetMyName(HEADSET_ADDRESS, null);
        assertEquals("Set Name", database.GetMyName(HEADSET_ADDRESS));
    }

    @Test
    public void majorClassGivesTypeAndIcon() {
        // Each row holds a device class value, the expected type text and the expected icon. Two
        // different values both expect "Uncategorized".
        Object[][] classes = {
                {0x200404, "Audio_Video (Headset)", R.drawable.headset}, {0x200408, "Audio_Video (Handsfree)", R.drawable.audio_video},
                {0x200414, "Audio_Video", R.drawable.audio_video}, {0x100104, "Computer (Desktop)", R.drawable.computer},
                {0x10010C, "Computer (Laptop)", R.drawable.laptop}, {0x100100, "Computer", R.drawable.computer},
                {0x020300, "Network", R.drawable.network}, {0x40020C, "Phone (Smart)", R.drawable.phone},
                {0x400204, "Phone (Cellular)", R.drawable.cellular}, {0x400200, "Phone", R.drawable.phone},
                {0x000540, "Peripheral", R.drawable.per}, {0x080680, "Imaging", R.drawable.image},
                {0x000704, "Wearable", R.drawable.wear}, {0x000804, "Toy", R.drawable.toy},
                {0x000904, "Health", R.drawable.health}, {0x001F00, "Uncategorized", R.drawable.default_},
                {0x000000, "Misc", R.drawable.misc}, {0x000A00, "Uncategorized", R.drawable.default_}};
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (int i = 0; i < classes.length; i++) {
            // The last address byte is the row index in two hex digits, so every device gets a
            // distinct address.
            devices.add(PhoneHost.device(String.format("00:11:22:33:55:%02X", i), (Integer) classes[i][0], "Device " + i,
                    BluetoothDevice.BOND_BONDED));
        }
        pair(devices.toArray(new BluetoothDevice[0]));
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        for (int i = 0; i < classes.length; i++) {
            BDevice bdevice = activity.p_PBDeviceDataList.GetItemByAddress(devices.get(i).getAddress());
            assertEquals(classes[i][1], bdevice.getTypeDesc());
            assertEquals(classes[i][2], bdevice.getTypeIcon());
        }
    }

    @Test
    public void spinnerSetsEachMajorClassAsFilter() {
        BluetoothManagerActivity activity = PhoneHost.launch().get();
        Spinner spinner = activity.findViewById(R.id.mySpinner);
        // Expected iCurrentFilter for each spinner position, with -1 standing for "All".
        int[] majors = {-1, BluetoothClass.Device.Major.AUDIO_VIDEO, BluetoothClass.Device.Major.PHONE,
                BluetoothClass.Device.Major.COMPUTER, BluetoothClass.Device.Major.NETWORKING,
                BluetoothClass.Device.Major.IMAGING, BluetoothClass.Device.Major.MISC};
        // Walks the positions from last to first, so every setSelection moves away from the
        // current selection, which starts at 0. A Spinner reports a selection only when it
        // changes.
        for (int position = majors.length - 1; position >= 0; position--) {
            spinner.setSelection(position);
            idle();
            assertEquals(majors[position], activity.p_PBDeviceDataList.iCurrentFilter);
        }
    }
}
