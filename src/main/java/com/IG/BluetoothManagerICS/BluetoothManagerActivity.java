/*
 * Shows the phone's Bluetooth devices in a list and acts on them: bonded devices are loaded at
 * start, unbonded ones are added as a scan finds them, and a context menu offers pairing,
 * unpairing, headset connect or disconnect and a local description. The system's Bluetooth
 * broadcasts reach mReceiver, which updates the full device list held by BDeviceList. BDeviceList
 * copies into the adapter only the devices that pass the current major-class filter, and
 * BDeviceSqlHelper keeps each address's description and connect count. Steps that span several
 * broadcasts are tied together by p_ActionState, which menu actions set and the receiver reads and
 * resets. The headset proxy arrives later through mProfileListener, so every use of it has to
 * allow for null.
 */
package com.IG.BluetoothManagerICS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothManagerActivity extends Activity {

	/**
	 * Used both as the notification id and as the value put under the extra key TAG. onCreate
	 * finishes any instance whose intent carries this value.
	 */
	static final private int GET_NOTIFICATION = 1;
	/**
	 * Holds 0 when no step is pending, or else one of the ACTION_STATE constants below. It is set
	 * by menu actions and dialogs and read and reset to 0 by mReceiver.
	 */
	private int p_ActionState = 0;
	/**
	 * While pairing is under way, a bond-state broadcast that is not BOND_BONDED, such as the
	 * bonding step, is not treated as an unpair.
	 */
	static final private int ACTION_STATE_PAIR = 1;
	/**
	 * Set when the user confirms Delete. The receiver has no case for it: any state other than
	 * PAIR lets the non-bonded broadcast remove the device.
	 */
	static final private int ACTION_STATE_UNPAIR = 2;
	/**
	 * Set when a Connect has to drop the headset that is connected now. The ACL_DISCONNECTED
	 * branch then connects p_CurrentBDevice and resets the state.
	 */
	static final private int ACTION_STATE_CONNECT_AFTER_DISCONNECT = 3;
	/**
	 * Set while an enable request or the "Bluetooth state is off" dialog is pending, so further
	 * adapter-off broadcasts do not open the dialog again.
	 */
	static final private int ACTION_STATE_REQUEST_BT_ON = 4;
	
	
	NotificationManager p_mNotificationManager;
	/**
	 * Static because the static BDeviceHolder reads it and p_bluetootHeadSet when it draws rows.
	 * Both are set in onCreate and by the profile listener.
	 */
	static BluetoothAdapter p_bluetoothAdapter;
	/**
	 * Null until mProfileListener receives the headset proxy, and null again after the service
	 * disconnects. Every caller checks it first or relies on a state that was set while it was
	 * non-null.
	 */
	static BluetoothHeadset p_bluetootHeadSet;
	
	private AudioManager p_AudioManager;
	private TelephonyManager tm;
	private static final String TAG = "BluetoothManagerActivity";
	/**
	 * Connected headset devices as last read from the proxy. Only element 0 is ever used.
	 */
	List<BluetoothDevice> p_list_bDevices;
	
	
	/**
	 * Backing list handed to BDeviceListAdapter. Adapter add, remove, clear and sort change it,
	 * and getView reads it by position.
	 */
	List<BDevice> p_ListPBDevice = new ArrayList<BDevice>();
	/**
	 * Every known device, whatever the filter. The adapter shows the subset that passes the
	 * filter.
	 */
	BDeviceList p_PBDeviceDataList = new BDeviceList();
	BDeviceListAdapter p_ListPBDeviceadapter = null; 
	boolean p_bLastCommandRecived = false;
	int APP_RUN = 1;
	int APP_NOT_RUN= 0;
	/**
	 * onStart loads the bonded devices only while this is APP_NOT_RUN, so they load once per
	 * instance and not on every return to the foreground.
	 */
	int p_iAppState = APP_NOT_RUN;


	
	
	BDeviceSqlHelper p_bDeviceSqlhelper= null;
	/**
	 * The remote device for the row whose context menu was built last. The Connect, Disconnect,
	 * Delete, Pair and Edit Description actions, and the dialogs they open, act on this device.
	 */
	private BluetoothDevice p_CurrentBDevice=null;
	/**
	 * Set to the device on ACL connect and cleared on any ACL disconnect.
	 */
	private BluetoothDevice p_LastBDeviceConnected=null;
	/**
	 * New unbonded devices added during the current scan. It is reset to 0 when
	 * ACTION_DISCOVERY_FINISHED arrives.
	 */
	private int p_iDiscDevicesFound = 0;
	
	
	/**
	 * True from the moment a device context menu is built until window focus returns. It lets
	 * onWindowFocusChanged call onContextMenuClosed once.
	 */
	private boolean contextMenuDisplayed = false;
	
	
    
    /**
     * Reacts only to the call going idle. Other call states leave the audio routing alone.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
       
       @Override
           public void onCallStateChanged(int state, String incomingNumber) {
               switch (state) {
              case TelephonyManager.CALL_STATE_IDLE:       // hang up
              {
                                    
                  // A failed lookup, cast or audio call in this block is logged, and the listener
                  // keeps running.
                  try {
                      CheckBox btnSCO = (CheckBox) findViewById(R.id.CBoxSco);
                      if (btnSCO.isChecked()) {
                          // Starts SCO and in-call mode again 7 seconds after the call ends. The
                          // wait is posted, so it does not block the main thread that delivers
                          // the call-state callback.
                          btnSCO.postDelayed(new Runnable() {
                              public void run() {
                                  p_AudioManager.startBluetoothSco();
                                  p_AudioManager.setMode(AudioManager.MODE_IN_CALL);
                              }
                          }, 7000);
                      }
                  } catch (Exception e) {
                      Log.i("Exception", "PhoneStateListener() e = " + e);
                  }
                  break;
              }
              default:
                  break;
               }
           }
    };
    
    /**
     * Receives the headset proxy requested in onCreate and stores it in the static field shared
     * with BDeviceHolder. Other profiles are ignored.
     */
    private ServiceListener mProfileListener = new ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
            	p_bluetootHeadSet = (BluetoothHeadset) proxy;
            }
        }
        
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
            	p_bluetootHeadSet = null;
            }
        }
    };
    
    
    
    private OnItemClickListener mDeviceClickListener= new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
			// Registering before showContextMenu() lets a plain tap open the same menu a long
			// press would; the list stays registered, so long presses keep working.
			registerForContextMenu((ListView) findViewById(R.id.lv_PaierdDevices));
    		v.showContextMenu();
        } 
    };
    
    
    
    /**
     * When SCO audio changes state while the audio mode is already normal, the checkbox is
     * cleared. Its listener then sees the normal mode and changes nothing more.
     */
    private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                if ( p_AudioManager.getMode() == AudioManager.MODE_NORMAL ) {
                	CheckBox btnSCO = (CheckBox) findViewById(R.id.CBoxSco);
                	btnSCO.setChecked(false);
                }
            } 
        }
    };
    
    
    
    
    
    
    
    
	 /**
	  * A single receiver for the seven actions registered in onCreate. Each action has its own if
	  * block, so at most one block runs for a given intent.
	  */
	 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            BDevice bPdevice;
	            
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                // Bonded devices are already in the list from AddBPDeviceList, so a scan adds
	                // only unbonded ones. The address lookup skips repeats, so the counter grows
	                // only for devices that are new.
	                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
	                	bPdevice =  p_PBDeviceDataList.GetItemByAddress(device.getAddress());
	                	if (bPdevice == null) {
	                		// The last argument sorts the adapter after each add, so the list
	                		// stays ordered while results come in.
	                		p_PBDeviceDataList.SetNewPDevice(p_ListPBDeviceadapter,device,true,p_bDeviceSqlhelper,true);
	                		p_iDiscDevicesFound++;
	                	}
	                }
	            }
	            // When the adapter turns off, the dialog opens once and the state blocks repeats.
	            // When it turns on, any pending state is cleared.
	            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	            	if (!p_bluetoothAdapter.isEnabled()) {
	            		if (p_ActionState != ACTION_STATE_REQUEST_BT_ON) {
	            			SetBTState();
	            			p_ActionState = ACTION_STATE_REQUEST_BT_ON;
	            		}
	            	}
	            	else {
	            		p_ActionState = 0;
	            	}
	            }
	            if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
	            	// The "30 sec" text matches the EXTRA_DISCOVERABLE_DURATION that
	            	// ensureDiscoverable requests. Any other scan mode restores the button.
	            	if (p_bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
	            		Button btnDisc = (Button)findViewById(R.id.Disc);
	            		btnDisc.setText("Wait 30 sec...");
	            		btnDisc.setTextColor(getResources().getColor(R.color.blue));
	            		setTitle("Local device is discoverable for 30 sec");
	            	}
	            	else {
	            		Button btnDisc = (Button)findViewById(R.id.Disc);
	            		btnDisc.setText(R.string.DISC);
	            		btnDisc.setTextColor(getResources().getColor(R.color.black));
	            	}
	            }
	            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	                setProgressBarIndeterminateVisibility(false);
	                // For example, after three new devices the title reads "3 Devices was found".
	                // Then the count starts again at 0.
	                if (p_iDiscDevicesFound == 0 )
	                	setTitle("No New Devices Found");
	                else
	                	setTitle(Integer.toString(p_iDiscDevicesFound) + " Devices was found");
	                p_iDiscDevicesFound = 0;
	            }
	            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
	            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            	// A device that bonds without having been found by a scan is added first, with
	            	// sorting, and looked up again so that it can be updated below.
	            	if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
	            		SetLastCommandState(false, device.getName() + " was paired");
	            		bPdevice =  p_PBDeviceDataList.GetItemByAddress(device.getAddress());
	                	if (bPdevice == null) {
	                		p_PBDeviceDataList.SetNewPDevice(p_ListPBDeviceadapter,device,false,p_bDeviceSqlhelper,true);
	                		bPdevice =  p_PBDeviceDataList.GetItemByAddress(device.getAddress());
	                	}
	                	if (bPdevice != null) {
	                		bPdevice.setBondState(true);
	                		// The name equals the address only when SetNewPDevice found no name
	                		// and used the address instead. The name reported now replaces that.
	                		if (bPdevice.getAddress().equals(bPdevice.getName())) {
	                			bPdevice.setName(device.getName());
	                		}
	                		if (bPdevice.getAddress().equals(bPdevice.getMyName())) {
	                			bPdevice.setMyName(device.getName());
	                		}
	                		// The adapter's entry found by address is the same BDevice instance
	                		// that was added, if the filter let it in. The call copies the fields
	                		// and re-sorts.
	                		p_PBDeviceDataList.UpdateAdapterItem(p_ListPBDeviceadapter,bPdevice);
	                		
		            	}
	            	}
	            	else {
	            		 // Covers BOND_BONDING and BOND_NONE. For example, during a Pair the
	            		 // BOND_BONDING broadcast finds the state at PAIR, so nothing is removed
	            		 // and the state goes back to 0.
	            		 if (p_ActionState != ACTION_STATE_PAIR) {
	            			BDevice bdevice =  p_PBDeviceDataList.GetItemByAddress(device.getAddress());
	            			if (bdevice != null) {
	            				SetLastCommandState(false,bdevice.getMyName() + " was unpaired");
	            				// Removes the device from the full list and from the adapter, then
	            				// sorts.
	            				p_PBDeviceDataList.RemovePDevice(p_ListPBDeviceadapter, bdevice,true);
	            			}
	            			else {
	            				SetLastCommandState(false,device.getName() + " was unpaired");
	            			}
	            		 }
	            		 p_ActionState = 0;
	            	}
	            	 
	            }
	            // The spinner stops and a known device is marked disconnected. Devices missing
	            // from the list only clear p_LastBDeviceConnected.
	            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
	            	setProgressBarIndeterminateVisibility(false);
	            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            	BDevice bdevice =  p_PBDeviceDataList.GetItemByAddress(device.getAddress());
            		if (bdevice != null) {
            			SetLastCommandState(false,bdevice.getMyName() + " was disconnected");
            			p_PBDeviceDataList.SetConnect(p_ListPBDeviceadapter, bdevice,p_bDeviceSqlhelper,false);
            			p_PBDeviceDataList.UpdateAdapterItem(p_ListPBDeviceadapter, bdevice);
            		}
            		// Completes a Connect that had to disconnect another headset first. For
            		// example, with A connected, Connect on B disconnects A, and A's disconnect
            		// broadcast arrives here and connects B.
            		if (p_ActionState == ACTION_STATE_CONNECT_AFTER_DISCONNECT) {
            			SetLastCommandState(true,"Connect with " + p_CurrentBDevice.getName());
            			p_bluetootHeadSet.connect(p_CurrentBDevice);
            			p_ActionState = 0;
            		}
            		p_LastBDeviceConnected = null;
            		p_ListPBDeviceadapter.SortItems();
	            }
	            // For a known device, this marks it connected, stores its connect count through
	            // SetConnect, shows the notification and fixes an address-only name. Unknown
	            // devices only cause a re-sort.
	            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
	            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            	BDevice bdevice =  p_PBDeviceDataList.GetItemByAddress(device.getAddress());
            		if (bdevice != null) {
            			SetLastCommandState(false,bdevice.getMyName() + " was connected");
            			p_PBDeviceDataList.SetConnect(p_ListPBDeviceadapter, bdevice,p_bDeviceSqlhelper,true);
            			SetConnectNotification(bdevice.getMyName());
            			if (bdevice.getAddress().equals(bdevice.getName()))
	            			bdevice.setName(device.getName());
            			p_LastBDeviceConnected = device;
            			p_PBDeviceDataList.UpdateAdapterItem(p_ListPBDeviceadapter, bdevice);
            		}
            		
                	p_ListPBDeviceadapter.SortItems();
                
	            }
	        }
	   };
   
	   
	   
	   
	   
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // getInt returns 0 when the key is missing, so only an intent built by
	        // SetConnectNotification makes this instance finish.
	        Bundle b = getIntent().getExtras();
	          if (b != null) {
	        	  int iNotification = b.getInt(TAG);
	              if (iNotification == GET_NOTIFICATION) {
	                 finish(); //  kills this instance
	              }
	          }	        
	        p_mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Clears the connect notification both when the app is opened normally and when it is
	        // opened from the notification.
	        p_mNotificationManager.cancelAll();
	        // The instance from the notification sets up nothing more.
	        if (isFinishing()) return;
	    	
	        // The window feature must be requested before setContentView, or the platform rejects
	        // the request.
	        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        setContentView(R.layout.main);
	        p_bDeviceSqlhelper = new BDeviceSqlHelper(this);
	       

	       // Get the local Bluetooth adapter
	        p_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	        // If the adapter is null, then Bluetooth is not supported
	        if (p_bluetoothAdapter == null) {
	            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	            finish();
	            return;
	        }
	        
	        // The proxy comes back asynchronously through mProfileListener and is not available
	        // when this call returns.
	        p_bluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
	        p_AudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        
	        // Items get a plain tap listener, and registerForContextMenu below enables long
	        // presses. Both open onCreateContextMenu.
	        ListView g_lv_PBDevicelist  = (ListView)findViewById(R.id.lv_PaierdDevices);
	        g_lv_PBDevicelist.setOnItemClickListener(mDeviceClickListener);
	        View header = getLayoutInflater().inflate(R.layout.headerrow, null);
		    // The header is added before setAdapter, and the header is why every adapter index is
		    // position - 1. It is not selectable, so tapping it opens no device menu.
		    g_lv_PBDevicelist.addHeaderView(header, null, false);
	        
	        p_ListPBDeviceadapter = new BDeviceListAdapter();
	        registerForContextMenu(g_lv_PBDevicelist);
	        g_lv_PBDevicelist.setAdapter(p_ListPBDeviceadapter);
	        // The same receiver is registered once for each action. The single unregisterReceiver
	        // call in onDestroy removes all seven registrations.
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	        registerReceiver(mReceiver, filter);
	        
	        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
	        registerReceiver(mReceiver, filter1);
	        
	        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	        registerReceiver(mReceiver, filter2);

	        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        registerReceiver(mReceiver, filter3);
	        
	        IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	        registerReceiver(mReceiver, filter4);
	        
	        IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        registerReceiver(mReceiver, filter5);
	        
	        IntentFilter filter6 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	        registerReceiver(mReceiver, filter6);
	        
	        IntentFilter amfilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
	        registerReceiver(mScoReceiver, amfilter);
	        
	        
	
	        
	        tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	        
	        // Call-state changes reach mPhoneListener, which restarts SCO after a call when the
	        // checkbox is checked.
	        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	        
	        
	        
	        
	        
	        // Shows the local adapter's name. SetLocalDeviceName and a successful enable request
	        // update it.
	        TextView eText=(TextView) findViewById(R.id.DeviceName);
	        eText.setText(p_bluetoothAdapter.getName());
	        
	        Button btnEdit = (Button) findViewById(R.id.Edit);
	        btnEdit.setOnClickListener(new OnClickListener() {
	    	    public void onClick(View v) {
	    	    	
	    	    	SetLocalDeviceName();
	    	    	
	    	    }
	    	});
	        
	        Button btnScan = (Button) findViewById(R.id.Scan);
	        btnScan.setOnClickListener(new OnClickListener() {
	    	    public void onClick(View v) {
	    	    	
	    	    	doDiscovery();
	    	    	
	    	    }
	    	});
	        Button btnDisc = (Button)findViewById(R.id.Disc);
	        btnDisc.setOnClickListener(new OnClickListener() {
	    	    public void onClick(View v) {
	    	   
	    	    	ensureDiscoverable();
	    	    }
	    	});
	     
			

	        Button btnClear = (Button)findViewById(R.id.Clear);
	        btnClear.setOnClickListener(new OnClickListener() {
	    	    public void onClick(View v) {
	    	    	
	    	    	 // Stops any running scan first, so that ACTION_FOUND does not add unpaired
	    	    	 // devices back right after they are cleared.
	    	    	 if (p_bluetoothAdapter.isDiscovering()) {
	    	            p_bluetoothAdapter.cancelDiscovery();
	    	        }
	    	    	p_PBDeviceDataList.ClearUnpairedDevices(p_ListPBDeviceadapter);
	    	    	setTitle("All unpaired devices was cleared");
	    	    }
	    	});
	        
	        // Shows a hint on long press. Returning true consumes the event, so the clear action
	        // does not also run.
	        btnClear.setOnLongClickListener(new OnLongClickListener(){
				public boolean onLongClick(View v) {
					Toast.makeText(v.getContext(), "Clear unpaired devices", Toast.LENGTH_SHORT).show();
	                return true;
				}
	        });
	        
	        CheckBox btnSCO = (CheckBox)findViewById(R.id.CBoxSco);
	        btnSCO.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					BDevice bPdevice;
					BluetoothDevice HSdevice;
					
					if (buttonView.isChecked()) {
						// Before the proxy connects, an empty list is used, and the user sees "No
						// audio device was connected".
						p_list_bDevices = p_bluetootHeadSet != null ? p_bluetootHeadSet.getConnectedDevices() : new ArrayList<BluetoothDevice>();
						// Only the first connected headset device is checked. If it is not in the
						// device list, nothing is routed and the box stays checked.
						if (p_list_bDevices.size() > 0) { 
							HSdevice = p_list_bDevices.get(0);
							if (p_bluetootHeadSet.getConnectionState(HSdevice) == BluetoothHeadset.STATE_CONNECTED) {
								bPdevice = p_PBDeviceDataList.GetItemByAddress(HSdevice.getAddress());
								if (bPdevice != null) {
						        	// The volume keys control the voice-call stream from here on.
						        	// The mode goes to normal first, and only after SCO starts is
						        	// it set to in-call.
						        	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
									p_AudioManager.setMode(AudioManager.MODE_NORMAL);
						            p_AudioManager.setMicrophoneMute(true);   // mute the microphone
					                p_AudioManager.startBluetoothSco();
					                p_AudioManager.setBluetoothScoOn(true); // moves the music to bluetooth
					                p_AudioManager.setMode(AudioManager.MODE_IN_CALL);
								    Toast.makeText(buttonView.getContext(),"Route music to " + bPdevice.getMyName(), Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(buttonView.getContext(), "No audio device was connected", Toast.LENGTH_LONG).show();
								// Clearing the box calls this listener again with isChecked false.
								// Its unchecked branch acts only when the audio mode is not
								// normal.
								buttonView.setChecked(false);
							}
						}
						else {
							Toast.makeText(buttonView.getContext(), "No audio device was connected", Toast.LENGTH_LONG).show();
							buttonView.setChecked(false);
						}
					} else {
						// Undoes the routing in reverse order and unmutes the microphone. When the
						// mode is already normal there is nothing to undo.
						if (p_AudioManager.getMode() !=  AudioManager.MODE_NORMAL) {
							buttonView.setChecked(false);
							p_AudioManager.setBluetoothScoOn(false);
					        p_AudioManager.stopBluetoothSco();
					        p_AudioManager.setMode(AudioManager.MODE_NORMAL);
					        p_AudioManager.setMicrophoneMute(false); //turn microphone back on
						}
					}
			}
	        });
	        
	        // Index 0 is a placeholder that the selection listener renames to "All". The other
	        // labels must match the strings compared in onItemSelected.
	        String[] items = new String[7];
	        items[0] = "Select Filter";
	        items[1] = "Audio_Video";   
	        items[2] = "Phones";
	        items[3] = "Computers";
	        items[4] = "Networking";
	        items[5] = "Imaging";
	        items[6] = "Misc";
	        
	        
	        Spinner spinner = (Spinner) findViewById(R.id.mySpinner);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);

	        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long id) {
	        // after the first selection the first entry turns into the "All" filter
	            items[0] = "All";
	        	if (items[position].equals("Phones")) {
	        		// Each filter value is compared with BDevice.getMType(), the major class from
	        		// BluetoothClass, so it must be that major-class constant. The value -1 means
	        		// "show all".
	        		p_PBDeviceDataList.SetFilter(BluetoothClass.Device.Major.PHONE);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}
	        	else if  (items[position].equals("Audio_Video")) {
	        		p_PBDeviceDataList.SetFilter(BluetoothClass.Device.Major.AUDIO_VIDEO);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}
	        	else if  (items[position].equals("Computers")) {
	        		p_PBDeviceDataList.SetFilter(BluetoothClass.Device.Major.COMPUTER);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}
	        	else if  (items[position].equals("Networking")) {
	        		p_PBDeviceDataList.SetFilter(BluetoothClass.Device.Major.NETWORKING);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}
	        	else if  (items[position].equals("Imaging")) {
	        		p_PBDeviceDataList.SetFilter(BluetoothClass.Device.Major.IMAGING);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}
	        	else if  (items[position].equals("Misc")) {
	        		p_PBDeviceDataList.SetFilter(BluetoothClass.Device.Major.MISC);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}
	        	else if  (items[position].equals("All")) {
	        		p_PBDeviceDataList.SetFilter(-1);
	        		p_PBDeviceDataList.FilterAdapterItems(p_ListPBDeviceadapter);
	        	}

	        }
	 
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
	 
	        });
	    }
	    

	  @Override
	   	public void onWindowFocusChanged(boolean hasFocus) {
	   	    super.onWindowFocusChanged(hasFocus);
	   	    if (hasFocus && contextMenuDisplayed) {
	   	        contextMenuDisplayed=false;
	   	        onContextMenuClosed(null);
	   	    }
	   	}
	   
		/**
		 * Notifies that a device was connected, with the default sound, and opens this activity
		 * when tapped.
		 */
		public void SetConnectNotification(String sMyName) {
	    	int icon = R.drawable.not_icon;
	    	CharSequence tickerText = sMyName + " was connected";
	    	long when = System.currentTimeMillis();
	    	Notification notification = new Notification(icon, tickerText, when);
	    	notification.defaults |= Notification.DEFAULT_SOUND;
	    	Context context = getApplicationContext();
	    	CharSequence contentText = sMyName + " was connected";
	    	CharSequence contentTitle = "Bluetooth Manager";
	    	Intent notificationIntent = new Intent(this, BluetoothManagerActivity.class);
	    	// The activity opened from this intent sees GET_NOTIFICATION under TAG and finishes in
	    	// onCreate.
	    	notificationIntent.putExtra(TAG,GET_NOTIFICATION);
	    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	    	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    	// The fixed id means a new connection replaces the earlier notification and does not
	    	// add a second one.
	    	p_mNotificationManager.notify(GET_NOTIFICATION, notification);
	    }
	    
	    @Override
	    public void onStart() {
	        super.onStart();
	        if (p_iAppState == APP_NOT_RUN) {
	        	p_iAppState = APP_RUN;
		        if (!p_bluetoothAdapter.isEnabled()) {
		        	p_ActionState = ACTION_STATE_REQUEST_BT_ON;
		            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            startActivityForResult(enableIntent, 1);
		        }  else {
		            p_ActionState = 0;
		        	p_PBDeviceDataList.AddBPDeviceList(p_bluetoothAdapter,p_ListPBDeviceadapter,p_bDeviceSqlhelper);
		        }
	        }
	    }
	    
	    /**
	     * A nested subclass of Application whose onCreate only calls the superclass.
	     */
	    public class MyApplicationClass extends Application {  
	        @Override
	        public void onCreate() 
	        {  
	            super.onCreate();
	        }  
	    }  
	 
	    @Override
	    protected void onDestroy() {
	    	
	        super.onDestroy();

	        // Without an adapter, or in the instance from the notification, onCreate stopped before
	        // it set up anything more to release
	        if (p_bluetoothAdapter == null || p_AudioManager == null) {
	            return;
	        }
	        // Make sure we're not doing discovery anymore
	        p_bluetoothAdapter.cancelDiscovery();
	       
	        // Unregister broadcast listeners
	        unregisterReceiver(mReceiver);
	        unregisterReceiver(mScoReceiver);
	        p_bDeviceSqlhelper.close();
	        
	        p_mNotificationManager.cancelAll();
	        p_AudioManager.setMode(AudioManager.MODE_NORMAL);
            p_AudioManager.setMicrophoneMute(false); //turn microphone back on
        	// Close proxy connection after use.
	        p_bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,p_bluetootHeadSet);
	        
	        
	        
	        // Ends the whole process after cleanup, so static fields such as p_bluetootHeadSet and
	        // p_bluetoothAdapter do not outlive this activity.
	        android.os.Process.killProcess(android.os.Process.myPid()); 
	    	
	    }
	    
	    /**
	     * Request 1 comes from onStart and from SetBTState. On success, the bonded devices are
	     * loaded and the idle state restored. Any other result closes the activity.
	     */
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	        case 1:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	            	p_PBDeviceDataList.AddBPDeviceList(p_bluetoothAdapter,p_ListPBDeviceadapter,p_bDeviceSqlhelper);
	    	        setProgressBarIndeterminateVisibility(false);
	    	        TextView eText=(TextView) findViewById(R.id.DeviceName);
	    	        eText.setText(p_bluetoothAdapter.getName());
	    	        p_ActionState = 0;
	            } else {
	            	finish();
	                // User did not enable Bluetooth or an error occurred
	            }
	        // Case 1 falls through to here, which only breaks.
	        default:
	            break;
	        }
	    }
	    
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	       boolean didSomething = true;


	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	          new AlertDialog.Builder(this)
	          .setIcon(android.R.drawable.ic_dialog_alert)
	          .setTitle("Exit request")
	          .setMessage("Exit Application")
	          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	          finish();
	          }
	      })
	          .setNegativeButton("No", null)
	          .show();
	       } else {
	          didSomething = super.onKeyDown(keyCode, event);
	       }


	       return didSomething;
	    }
	 
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	        menu.add(1, 1, 0, "Call")
	                .setIcon(android.R.drawable.ic_menu_call);
	        menu.add(1, 2, 2, "Media Player")
	                .setIcon(android.R.drawable.ic_media_play).setVisible(false);
	        menu.add(1, 3, 4, "BT Settings")
	                .setIcon(android.R.drawable.ic_menu_preferences);
	        menu.add(2, 2, 1, "Share")
    				.setIcon(android.R.drawable.ic_menu_share);
	        menu.add(2, 4, 3, "Exit")
	        		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	        menu.add(2, 5, 5, "Close BT and Exit")
            		.setIcon(android.R.drawable.ic_lock_power_off);
	        return true;
	    }
	 
	
    /**
     * Returns true for every item, including the hidden "Media Player", which does nothing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("Call")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            startActivity(intent);
        } else if (item.getTitle().equals("Media Player")) {

        } else if (item.getTitle().equals("Share")) {
        	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        	sharingIntent.setType("text/html");
        	sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=http://market.android.com/details?id=com.IG.BluetoothManagerICS>Bluetooth Manager ICS application from market</a>"));
        	startActivity(Intent.createChooser(sharingIntent, "Share using"));
        	 
        } else if (item.getTitle().equals("BT Settings")) {
            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        	startActivity(settingsIntent);
        } else if (item.getTitle().equals("Exit")) {
            finish();
        } else if (item.getTitle().equals("Close BT and Exit")) {
            // Turns the adapter off before finishing. The broadcast that follows does not run,
            // because onDestroy unregisters the receiver.
            p_bluetoothAdapter.disable();  
            finish();
        }
        
        
        return true;
    }
	 
    /**
     * Asks the system for 30 seconds of discoverability, but only when the adapter is not already
     * discoverable. mReceiver changes the button while the mode lasts.
     */
    private void ensureDiscoverable() {
    	
    	
        if (p_bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        	  Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        	  discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 30);
        	  startActivity(discoverableIntent);
        }
    }
    
    /**
     * Turns the adapter on if needed and restarts any scan in progress. Devices found arrive as
     * ACTION_FOUND broadcasts, and the count appears when discovery finishes.
     */
    private void doDiscovery() {
    	if (!p_bluetoothAdapter.isEnabled()) {
        	p_bluetoothAdapter.enable();	
        }
    	setProgressBarIndeterminateVisibility(true);
        setTitle("Scan for devices");
        if (p_bluetoothAdapter.isDiscovering()) {
            p_bluetoothAdapter.cancelDiscovery();
        }
        // Fails while an enable() above is still under way; then nothing shows a scan running.
        if (!p_bluetoothAdapter.startDiscovery()) setProgressBarIndeterminateVisibility(false);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.lv_PaierdDevices) {
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	// Position 0 is the header row added in onCreate, so adapter index = position - 1. For
        	// example, the first device row has position 1 and index 0.
        	BDevice bdevice = p_ListPBDeviceadapter.getItem(info.position - 1);
            menu.setHeaderTitle(bdevice.getMyName());
            p_CurrentBDevice = p_bluetoothAdapter.getRemoteDevice(bdevice.getAddress());
            menu.add(0, 0, 0, "Edit Description");
            // Item ids 0–4 match the branches of onContextItemSelected. Unbonded devices offer
            // only Edit and Pair. Connect or Disconnect appears only for bonded audio-video
            // devices, chosen by their connected flag.
            if (bdevice.getBondState()) {
            	if (bdevice.getMType() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
	            	if (bdevice.getConnect()) {
	            		menu.add(0, 2, 1,"Disconnect");		
	    	        }
	            	else {
	            		menu.add(0, 1, 1,"Connect");
	            	}
                }
            	menu.add(0, 3, 1,"Delete");
            }
            else {
            	menu.add(0, 4, 0,"Pair");
            }	
            
            contextMenuDisplayed=true;
        }
    }
 
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id chooses the action: 0 edit, 1 connect, 2 disconnect, 3 unpair, 4 pair.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int menuItemIndex = item.getItemId();
        BDevice bdevice;
        if (menuItemIndex == 0) {
            bdevice = p_ListPBDeviceadapter.getItem(info.position - 1);
            SetMyName(bdevice);

        }
        else if (menuItemIndex == 1 ) { //connect
        	// enable() only starts turning the adapter on. The proxy calls below go ahead without
        	// waiting for it.
        	if (!p_bluetoothAdapter.isEnabled()) {
	        	p_bluetoothAdapter.enable();	
	        }
        	 // Without a proxy, Connect does nothing.
        	 if( p_CurrentBDevice != null && p_bluetootHeadSet != null) {
        		 p_list_bDevices = p_bluetootHeadSet.getConnectedDevices();
        		 if (p_list_bDevices.size() > 0) { 
        			BluetoothDevice HSdevice = p_list_bDevices.get(0);
					// A connected headset is dropped first, and the connect waits for its
					// ACL_DISCONNECTED broadcast. Otherwise the connect starts at once.
					if (p_bluetootHeadSet.getConnectionState(HSdevice) == BluetoothHeadset.STATE_CONNECTED) {
						p_bluetootHeadSet.disconnect(HSdevice);
						p_ActionState = ACTION_STATE_CONNECT_AFTER_DISCONNECT;
					}
					else {
						SetLastCommandState(true,"Connect with " + p_CurrentBDevice.getName());
						p_bluetootHeadSet.connect(p_CurrentBDevice);
					}
        		 }
        		 else {
        			 SetLastCommandState(true,"Connect with " + p_CurrentBDevice.getName());
        			 p_bluetootHeadSet.connect(p_CurrentBDevice);
        		 }	
        	 }
        }
        else if (menuItemIndex == 2 ) { //disconnect
        	if(p_CurrentBDevice != null && p_bluetootHeadSet != null) {
	        	SetLastCommandState(true,"Disconnect from " + p_CurrentBDevice.getName());
	        	p_bluetootHeadSet.disconnect(p_CurrentBDevice); 
	        }
        }
        else if (menuItemIndex == 3) {//unpair
        	if(p_CurrentBDevice != null) {
        		// The adapter row supplies the name for the confirmation dialog, and removeBond
        		// acts on p_CurrentBDevice.
        		bdevice = p_ListPBDeviceadapter.getItem(info.position - 1);
        		DeleteDevice(bdevice);
        	}
        }
        else if (menuItemIndex == 4 ) {//pair
        	if(p_CurrentBDevice != null) {
        		// Set before createBond so that the bonding broadcast does not remove the device.
        		// The title falls back to the address when no name is known.
        		p_ActionState = ACTION_STATE_PAIR;
        		if (p_CurrentBDevice.getName()==null)
        			SetLastCommandState(true,"Pair with " + p_CurrentBDevice.getAddress());
        		else
        			SetLastCommandState(true,"Pair with " + p_CurrentBDevice.getName());
        		p_CurrentBDevice.createBond();
        	}
        }
        
        return true;
    }
    
    
    /**
     * With bState true, the title shows the pending command and the spinner runs. With false, the
     * title gets the finish time and the spinner stops, for example "Headset was connected at
     * 14:05:09".
     */
    public void SetLastCommandState(boolean bState, String sTitle) {
    	p_bLastCommandRecived = bState;
    	Time now = new Time();
 	    now.setToNow();
    	setTitle(sTitle);
		if (bState == true) {
			setProgressBarIndeterminateVisibility(true);
		}
		else {
			setTitle(sTitle + " at " + now.format("%k:%M:%S"));
			setProgressBarIndeterminateVisibility(false);
		}
    }
    
    /**
     * A dialog that renames the local adapter. OK applies the text as entered, even if it is
     * empty, and updates the label.
     */
    public void SetLocalDeviceName() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
   
	    alert.setTitle("Enter Local device name");
	    final EditText textEdit = new EditText(this);
	    textEdit.setText(p_bluetoothAdapter.getName());
	   
	    alert.setView(textEdit);
	    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	p_bluetoothAdapter.setName(textEdit.getText().toString());
	    	TextView eText=(TextView) findViewById(R.id.DeviceName);
	        eText.setText(textEdit.getText());
	    }
	    });

	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
	    }
	    });
      
	    AlertDialog dialog = alert.create();
	    dialog.show();
        
    }
    
    /**
     * Empty input is ignored. Otherwise the description goes to the list entry, the database row
     * for the address and the alias of p_CurrentBDevice.
     */
    public void SetMyName(final BDevice bdevice) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
   
	    alert.setTitle("Enter Description");
	    final EditText textEdit = new EditText(this);
	    textEdit.setText(bdevice.getMyName());
	   
	    alert.setView(textEdit);
	    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	   if (!textEdit.getText().toString().equals("")) {
		    		
		    		bdevice.setMyName(textEdit.getText().toString());
		    		// UpdateItem looks the device up by address, so the entry must be in the full
		    		// list.
		    		p_PBDeviceDataList.UpdateItem(bdevice);
		    		p_bDeviceSqlhelper.SetMyName(bdevice.getAddress(), bdevice.getMyName());
		    		p_CurrentBDevice.setAlias(textEdit.getText().toString());
		    	}
	    }
	    });

	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
	    }
	    });
      
	    AlertDialog dialog = alert.create();
	    dialog.show();
       
    }
    
    /**
     * Asks before unpairing. Removal from the list happens later, in mReceiver, when the
     * bond-state broadcast arrives.
     */
    public void DeleteDevice(final BDevice bdevice) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	   
	    alert.setTitle("Delete " + bdevice.getMyName() + " ?");
	    
	    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	 p_ActionState = ACTION_STATE_UNPAIR;
	    	 SetLastCommandState(true,"UnPair from " + p_CurrentBDevice.getName());
	    	 p_CurrentBDevice.removeBond();
	    }
	    });

	    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
	    }
	    });
     
	    AlertDialog dialog = alert.create();
	    dialog.show();
       
    }
    
    /**
     * Opened by mReceiver when the adapter turns off. Turning Bluetooth on goes through request 1
     * to onActivityResult, and the other button closes the activity.
     */
    public void SetBTState() { // Local Bluetooth adapter is off
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
   
	    alert.setTitle("Bluetooth state is off");
	   
	    alert.setPositiveButton("Turn on bluetooth", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {

	    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);
	    }
	    });

	    alert.setNegativeButton("Close the program", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	finish();
	    }
	    });
     
	    AlertDialog dialog = alert.create();
	    dialog.show();
      
    }
    
    
    /**
     * Holds every known device in c_BDeviceList and the current filter, and keeps the adapter in
     * step. iCurrentFilter is -1 for all, or else a major class compared with getMType().
     */
    class BDeviceList {
	   	int iCurrentFilter = -1;
	   	List<BDevice> c_BDeviceList = new ArrayList<BDevice>();
	   	public BDeviceList() {
	   		
	   	}
    	/**
    	 * Rebuilds both lists from the bonded set, without sorting each add, and sorts once at the
    	 * end. bCreated becomes true only if at least one bonded device exists.
    	 */
    	public void AddBPDeviceList(final BluetoothAdapter badapter,BDeviceListAdapter adapter,BDeviceSqlHelper dSqlHelper) {
    		BluetoothDevice device;
    		Iterator<BluetoothDevice> iterator;

        	Set<BluetoothDevice> pairedDevices = badapter.getBondedDevices();
        	adapter.clear();
        	c_BDeviceList.clear();
        	
            if (pairedDevices.size() > 0) {	
            	iterator = pairedDevices.iterator();
            	while (iterator.hasNext()) {
                    device = iterator.next();
                    SetNewPDevice(adapter,device,false,dSqlHelper,false);
            	}
            	adapter.SortItems();
            	adapter.bCreated = true;
            }
        }
        /**
         * When the device reports no name, its address is used as the name and later replaced
         * where name equals address. The class fields must be set before SetTypeIconAndDesc,
         * which switches on them.
         */
        public void SetNewPDevice(BDeviceListAdapter adapter,BluetoothDevice device, boolean bConnect, BDeviceSqlHelper dSqlHelper, boolean bSort) {
        	BDevice bdevice = new BDevice();
        	String sDeviceName;
        	
            if (device.getName() == null)
            	sDeviceName = device.getAddress();
            else
            	sDeviceName = device.getName();
            
            bdevice.setName(sDeviceName);
            bdevice.setMType(device.getBluetoothClass().getMajorDeviceClass());
            bdevice.setType(device.getBluetoothClass().getDeviceClass());
            SetTypeIconAndDesc(bdevice);
            bdevice.setAddress(device.getAddress());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) 
            	bdevice.setBondState(true);
            else
            	bdevice.setBondState(false);
            String sMyName;
            // When GetMyName gives an empty result, a row is stored for the address and the shown
            // name is used as the description, with a count of 0. Otherwise the stored description
            // and count are used.
            sMyName = dSqlHelper.GetMyName(device.getAddress());
            if (sMyName.equals("")) {
            	dSqlHelper.insert(device.getAddress(),device.getName());
            	bdevice.setMyName(sDeviceName);
            	bdevice.setHisConnectCount(0);
            }
            else {
            	bdevice.setMyName(sMyName);
            	bdevice.setHisConnectCount(dSqlHelper.GetConnectCount(device.getAddress()));
            }
            // Every device enters the full list. The adapter gets it only if it passes the filter.
            c_BDeviceList.add(bdevice);
            AddAdapterItem(adapter,bdevice,bSort);
   		}
	   	/**
	   	 * Chooses the icon and label from the major class, refined by the device class for
	   	 * audio-video, computer and phone. Any major class not listed falls to Uncategorized.
	   	 */
	   	private void SetTypeIconAndDesc(BDevice bdevice) {
    		switch(bdevice.getMType()) {
    			case BluetoothClass.Device.Major.AUDIO_VIDEO:
    				switch(bdevice.getType()) {
	                    case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
	                        bdevice.setTypeIcon(R.drawable.headset);
	                        bdevice.setTypeDesc("Audio_Video (Headset)");	                    
	                        break;
	                    case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
	                        bdevice.setTypeIcon(R.drawable.audio_video);
	                        bdevice.setTypeDesc("Audio_Video (Handsfree)");	                    
	                        break;
	                    default:
	                    	bdevice.setTypeIcon(R.drawable.audio_video);
	                        bdevice.setTypeDesc("Audio_Video");
		                break;
    				}
    	            break;
                    
    			case BluetoothClass.Device.Major.COMPUTER:
    		        switch(bdevice.getType()) {
	                    case BluetoothClass.Device.COMPUTER_DESKTOP:
	                        bdevice.setTypeIcon(R.drawable.computer);
	                        bdevice.setTypeDesc("Computer (Desktop)");
	                        break;
	                    case BluetoothClass.Device.COMPUTER_LAPTOP:
	                    	bdevice.setTypeIcon(R.drawable.laptop);
	                        bdevice.setTypeDesc("Computer (Laptop)");
	                        break;
	                    default:
	                    	bdevice.setTypeIcon(R.drawable.computer);
	                        bdevice.setTypeDesc("Computer");
		                break;
    		        }
    	            break;
    			
    			case BluetoothClass.Device.Major.NETWORKING:
    				bdevice.setTypeIcon(R.drawable.network);
                    bdevice.setTypeDesc("Network");
    	            break;
    	        
    			case BluetoothClass.Device.Major.PHONE:
    			 
    					switch(bdevice.getType()) {
	  	                    case BluetoothClass.Device.PHONE_SMART:
	  	                        bdevice.setTypeIcon(R.drawable.phone);
	  	                        bdevice.setTypeDesc("Phone (Smart)");
	  	                        break;
	  	                    case BluetoothClass.Device.PHONE_CELLULAR:
	  	                    	bdevice.setTypeIcon(R.drawable.cellular);
	  	                        bdevice.setTypeDesc("Phone (Cellular)");
	  	                        break;
	  	                    default:
	  	                    	bdevice.setTypeIcon(R.drawable.phone);
	    	                    bdevice.setTypeDesc("Phone");
		                	
    					}
    						
    	            break;
    			
    			case BluetoothClass.Device.Major.PERIPHERAL:
    				bdevice.setTypeDesc("Peripheral");
                    bdevice.setTypeIcon(R.drawable.per);
    	            break;
    	        
    			case BluetoothClass.Device.Major.IMAGING:
    				bdevice.setTypeIcon(R.drawable.image);
                    bdevice.setTypeDesc("Imaging");
    	            break;
    	        
    			case BluetoothClass.Device.Major.WEARABLE:
    				bdevice.setTypeDesc("Wearable");
                    bdevice.setTypeIcon(R.drawable.wear);
    	            break;
    	        
    			case BluetoothClass.Device.Major.TOY:
    				bdevice.setTypeIcon(R.drawable.toy);
                    bdevice.setTypeDesc("Toy");
    	            break;
    	        
    			case BluetoothClass.Device.Major.HEALTH:
    				bdevice.setTypeIcon(R.drawable.health);
                    bdevice.setTypeDesc("Health");
    	            break;
    	        
    			case BluetoothClass.Device.Major.UNCATEGORIZED:
    				bdevice.setTypeDesc("Uncategorized");
                    bdevice.setTypeIcon(R.drawable.default_);
    	            break;
    	        
    			case BluetoothClass.Device.Major.MISC:
    				bdevice.setTypeIcon(R.drawable.misc);
                    bdevice.setTypeDesc("Misc");
                    break;
    	            
    			default:
    				bdevice.setTypeDesc("Uncategorized");
                    bdevice.setTypeIcon(R.drawable.default_);
    	            break;
    	            
    		}
    	}
	   	/**
	   	 * Copies only the description. If the address is not in the list, lbdevice is null and the
	   	 * call throws.
	   	 */
	   	public void UpdateItem(BDevice bdevice) {
    		BDevice lbdevice = GetItemByAddress(bdevice.getAddress());
    		lbdevice.setMyName(bdevice.getMyName());
    	}
	   	public void RemovePDevice(BDeviceListAdapter adapter, BDevice bdevice, boolean bSort) {
    		c_BDeviceList.remove(bdevice);
    		RemoveAdapterItem(adapter, bdevice,bSort);
    	}
	   	/**
	   	 * A linear search that returns the first entry with an equal address, or null.
	   	 */
	   	public BDevice GetItemByAddress(String sAddress) {
    		for (int i = 0; i < c_BDeviceList.size(); i++) {
    			if (c_BDeviceList.get(i).getAddress().equals(sAddress)) {
        			return c_BDeviceList.get(i);
        		}
    		}
    		return null;
    	}
	   	/**
	   	 * Unbonded entries are collected first and removed afterwards, so the index loop never
	   	 * runs over a list that is shrinking. For example, [P, U1, U2] gives j = 2, and U1 and U2
	   	 * are removed.
	   	 */
	   	public void ClearUnpairedDevices(BDeviceListAdapter adapter) {
    		BDevice[] anArray =  new BDevice[c_BDeviceList.size()];
    		int j = 0;
    		for (int i = 0; i < c_BDeviceList.size(); i++) {
    			if (!c_BDeviceList.get(i).getBondState()) {
    				anArray[j] = c_BDeviceList.get(i);
    				j++;
        		}
    		}
    		for (int i = 0; i <j; i++) {
    			c_BDeviceList.remove(anArray[i]);
    			RemoveAdapterItem(adapter,anArray[i],false);
    		}
    		
    	}
	   	public void SetFilter(int iFilter) {
    		iCurrentFilter = iFilter;
    	}
	   	/**
	   	 * Rebuilds the adapter from the full list under the current filter, then sorts once.
	   	 */
	   	public void FilterAdapterItems(BDeviceListAdapter adapter) {
	   		
    		adapter.clear();
    		for (int i = 0; i <c_BDeviceList.size(); i++) {
    			AddAdapterItem(adapter,c_BDeviceList.get(i), false);
    		}
    		adapter.SortItems();
	   	}
	   	/**
	   	 * Adds the device when the filter is -1 or equals its major class. Filtered-out devices
	   	 * stay only in the full list.
	   	 */
	   	private void AddAdapterItem(BDeviceListAdapter adapter, BDevice bdevice, boolean bSort) {
    		if (iCurrentFilter == -1) {
    			adapter.add(bdevice);
    			if (bSort) {
    				adapter.SortItems();
    			}
    		} else if (iCurrentFilter == bdevice.getMType()) {
    			adapter.add(bdevice);
    			if (bSort) {
    				adapter.SortItems();
    			}
    		}	
    	}
	   	/**
	   	 * On connect, stores getConnectCount() plus getHisConnectCount() for the address. A
	   	 * disconnect changes only the flag.
	   	 */
	   	public void SetConnect(BDeviceListAdapter adapter,BDevice bdevice,BDeviceSqlHelper dSqlHelper, boolean bConnect) {
    		bdevice.setConnect(bConnect);
    		if (bConnect) {
    			dSqlHelper.SetConnectCount(bdevice.getAddress(),bdevice.getConnectCount()+bdevice.getHisConnectCount());
    		}
    		adapter.SortItems();
    	}
    	/**
    	 * Does nothing for devices the filter keeps out of the adapter. The description is not
    	 * copied.
    	 */
    	private void UpdateAdapterItem(BDeviceListAdapter adapter, BDevice bdevice) {
    		BDevice adapterBDevice =  adapter.GetItemByAddress(bdevice.getAddress());
    		if (adapterBDevice != null) {
    			adapterBDevice.setBondState(bdevice.getBondState());
    			adapterBDevice.setConnect(bdevice.getConnect());			
    			adapterBDevice.setName(bdevice.getName());
    			adapter.SortItems();
    		}
    	}
    	/**
    	 * Removes the adapter entry that has the same address, if one is shown.
    	 */
    	private void RemoveAdapterItem(BDeviceListAdapter adapter,BDevice bdevice, boolean bSort) {
    		BDevice adapterBDevice =  adapter.GetItemByAddress(bdevice.getAddress());
    		if (adapterBDevice != null) {
    			adapter.remove(adapterBDevice);
    			if (bSort) {
    				adapter.SortItems();
    			}
    			
    		}
    		
    	}
    }
	  
	    
    /**
     * Keeps a row's views so they are looked up only once, when the row is inflated. It is stored
     * as the row's tag. Being static, it reaches the adapter and the proxy only through the static
     * fields.
     */
    static class BDeviceHolder {
    	private TextView my_name=null;
    	private TextView f_name=null;
    	private TextView type_desc=null;
    	private ImageView icon=null;
    	private ImageView connect=null;
    	private View row=null;
    	
    	BDeviceHolder(View row) {
    	    this.row=row;
    	    
    		
    		my_name=(TextView)row.findViewById(R.id.my_name);

    		
    		f_name = (TextView)row.findViewById(R.id.f_name);
    		type_desc = (TextView)row.findViewById(R.id.type_desc);
    		icon = (ImageView)row.findViewById(R.id.icon);
    		connect = (ImageView)row.findViewById(R.id.iv_Connect);
    	}
    	
    	void populateFrom(final BDevice bdevice,View row) {
    		 // Audio/video devices not marked as connected are checked against the headset proxy
    		 // each time the row is drawn once the proxy has connected, and the flag is updated
    		 // from the result.
    		 if (bdevice.getMType() == BluetoothClass.Device.Major.AUDIO_VIDEO && bdevice.getConnect() == false && p_bluetootHeadSet != null) {
    			int connectState = p_bluetootHeadSet.getConnectionState(p_bluetoothAdapter.getRemoteDevice(bdevice.getAddress()));
    			if (connectState == BluetoothHeadset.STATE_CONNECTED) {
    				bdevice.setConnect(true);
    			}
    			else {
    				bdevice.setConnect(false);
    			}
        	}
        	// The connection icon follows the flag, which may just have been updated from the
        	// proxy.
        	if (bdevice.getConnect()) {
        		connect.setImageResource(R.drawable.connect);
        	}
        	else {
        		connect.setImageResource(R.drawable.disconnect);
        	}
        	
        	
    		my_name.setText(bdevice.getMyName().toString());
    		f_name.setText(bdevice.getName().toString());
    		type_desc.setText(bdevice.getTypeDesc());
    		icon.setImageResource(bdevice.getTypeIcon());
    		
    		// Paired and unpaired rows use different colors. For unpaired rows, " Not paired" is
    		// added after the description. The text is set fresh above each time, so the suffix
    		// never builds up on a reused row.
    		if (bdevice.getBondState()) {
    			row.setBackgroundColor(Color.parseColor("#00000000"));
    			my_name.setTextColor(Color.parseColor("#FFFF99"));
    			f_name.setTextColor(Color.parseColor("#EEE0E5"));
    			type_desc.setTextColor(Color.parseColor("#7FFFD4"));
    		}
    		else {
    			row.setBackgroundColor(Color.parseColor("#20FFFFFF"));
    			my_name.setTextColor(Color.parseColor("#EEE0E5"));
    			f_name.setTextColor(Color.parseColor("#EEE0E5"));
    			type_desc.setTextColor(Color.parseColor("#EEE0E5"));
    			my_name.setText(my_name.getText() + " Not paired");
    		}
    		
    	}

    }
	    
    
    /**
     * Wraps p_ListPBDevice. bCreated is false until AddBPDeviceList has loaded bonded devices,
     * which changes how SortItems scores devices.
     */
    class BDeviceListAdapter extends ArrayAdapter<BDevice> {
    	public boolean bCreated = false;
    	
    	BDeviceListAdapter() {
    		super(BluetoothManagerActivity.this, R.layout.bdevicerow,
    				p_ListPBDevice);
    	}
    	
    	public View getView(int position, View convertView,ViewGroup parent) {
    	    View row=convertView;
    	    BDeviceHolder holder=null;
    	    
    	    // Rows are inflated only when there is no view to reuse. A reused row already carries
    	    // its holder as its tag.
    	    if (row==null) {
    	    	LayoutInflater inflater=getLayoutInflater();
    	    	
    	      
                row=inflater.inflate(R.layout.bdevicerow, null);
                
    	    	holder=new BDeviceHolder(row);
    	    	row.setTag(holder);
    	    	
    	    }
    	    else {
    	    	holder=(BDeviceHolder)row.getTag();
    	    	
    	    }
    	    
    	    
    	    holder.populateFrom(p_ListPBDevice.get(position),row);
    	    
    	   
    	    return(row);
    	}
    	
    	/**
    	 * Searches only the items shown now, so a device hidden by the filter returns null.
    	 */
    	public BDevice GetItemByAddress(String sAddress) {
    		for (int i = 0; i <p_ListPBDeviceadapter.getCount(); i++) {
    			if (p_ListPBDeviceadapter.getItem(i).getAddress().equals(sAddress)) {
        			return p_ListPBDeviceadapter.getItem(i);
        		}
    		}
    		return null;
    	}
    	/**
    	 * Sorts the shown items by a score, highest first. The score is the device class, 10000
    	 * less if unpaired, plus 1000 if connected plus connect counts, and the last two apply
    	 * only when both devices have the same class.
    	 */
    	public void SortItems() {
    		p_ListPBDeviceadapter.sort(new Comparator<BDevice>() {
    		    @Override
    		    public int compare(BDevice arg0, BDevice arg1) {
    		    	
    		    	int iSort0 = 0;
    		    	int iSort1 = 0;
    		    	int iCount0 = 0;
    		    	int iCount1 = 0;
    		    	
    		    	// unpaired devices go after paired ones
    		    	if (!arg0.getBondState()) {
    		    		iSort0 = -10000;
    		    	}
    		    	if (!arg1.getBondState()) {
    		    		iSort1 = -10000;
    		    	}
    		    	// same type: connected and more often used devices first
    		    	if (arg1.getType() ==  arg0.getType())
    		    	{
    		    		if (arg0.getConnect()) {
    		    			iCount0 = 1000;
    		    		}
    		    		if (arg1.getConnect()) {
    		    			iCount1 = 1000;
    		    		}
    		    		// AddBPDeviceList sorts before it sets bCreated, so that first sort also
    		    		// adds getHisConnectCount(). Later sorts use getConnectCount() alone.
    		    		if (bCreated){
    		    			iCount1 = iCount1 + arg1.getConnectCount();
        		    		iCount0 = iCount0 + arg0.getConnectCount();
    		    		}
	    		    	else {
	    		    		iCount1 = iCount1 + arg1.getConnectCount() + arg1.getHisConnectCount();
	        		    	iCount0 = iCount0 + arg0.getConnectCount() + arg0.getHisConnectCount();
	    		    	}
    		    	}
    		    	
    		    	// Higher totals sort earlier, because this returns arg1's score minus arg0's.
    		    	// For example, two paired devices of the same type T score T+1002 (connected,
    		    	// 2 connects) and T+5 (not connected, 5 connects), so the connected one comes
    		    	// first. An unpaired device of type T scores T-10000 and sorts after both.
    		    	return (arg1.getType()+iSort1+iCount1) -(arg0.getType()+iSort0 +iCount0);
    		    }
    		});
    		
	        
    		// Attaching the adapter again after each sort rebinds every row through getView. That
    		// is where populateFrom checks the proxy again.
    		ListView g_lv_PBDevicelist = (ListView)findViewById(R.id.lv_PaierdDevices);
    		g_lv_PBDevicelist.setAdapter(p_ListPBDeviceadapter);
    		
    	}

    }

}
