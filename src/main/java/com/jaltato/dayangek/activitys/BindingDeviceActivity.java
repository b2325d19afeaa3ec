/*
 * Runs the screen that binds the logged-in phone account to a vehicle's Bluetooth device. It
 * scans, connects on its own to a nearby device, asks the server whether the terminal is already
 * bound, then has the device bind the phone and records the result through BindingHelper. All work
 * is funnelled through uiHandler on the main looper: BLE callbacks and scan batches are re-posted
 * as messages, and MSG_UPDATE_UI acts as a self-reposting poll until a device connects. The public
 * static bindStep and extraMessage hold the bind-status query step across instances and are reset
 * on create, finish and destroy. onResume restarts scanning, and onPause finishes the screen
 * unless a settings screen or the permission dialog is pending.
 */
package com.jaltato.dayangek.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.R;
import com.jaltato.dayangek.binding.BindingHelper;
import com.jaltato.dayangek.bean.BoundDevice;
import com.jaltato.dayangek.ble.BTUPDateLissenner;
import com.jaltato.dayangek.ble.BleCTools;
import com.jaltato.dayangek.ble.BleDevice;
import com.jaltato.dayangek.http.HttpClient;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;
import com.jaltato.dayangek.interfaces.IBaseCallback;
import com.jaltato.dayangek.log.LogUtils;
import com.jaltato.dayangek.service.UpdateService;
import com.jaltato.dayangek.utils.LocationUtils;
import com.jaltato.dayangek.utils.ToastUtils;
import com.jaltato.dayangek.views.CustomDialog;
import com.jaltato.dayangek.views.CustomPromissDialog;
import com.jaltato.dayangek.views.DialogView;
import com.jaltato.unistepnet.main.LinkService;

import java.util.List;

/**
 * The unqualified app field used throughout is inherited, since it is not declared in this class.
 */
public class BindingDeviceActivity extends BaseActivity {

	public static final boolean DEBUG = true;

	/**
	 * Message codes for uiHandler. Most senders remove a pending message of the same code before
	 * posting, so bursts collapse into one queued message; MSG_BLE_STATE is the exception and
	 * queues every state change.
	 */
	private static final int MSG_BLE_STATE = 1;
	private static final int MSG_RESCAN = 2;
	private static final int MSG_BIND_STEP = 3;
	private static final int MSG_REFRESH_LIST = 4;
	private static final int MSG_UPDATE_UI = 5;

	private Context context;
	private TextView titleText;
	private ProgressBar loadingBar;
	private TextView btMsgButton;
	private TextView scanMsgButton;
	/**
	 * Loaded from a string resource in onCreate and passed with every bindingDevice and
	 * syncBindDevice call.
	 */
	private String terminalName = "";
	private ImageView backButton;
	private CustomPromissDialog permissionDialog;
	private CustomDialog btDialog;
	/**
	 * MSG_BIND_STEP branches on 1, 2, 100, 200 and 0. This class itself only ever writes 0, 1 and
	 * 2, but being public static the field can be written from anywhere.
	 */
	public static int bindStep = 0;
	/**
	 * When non-null it is appended to the not-activated and already-bound messages; onDestroy sets
	 * it back to null.
	 */
	public static String extraMessage = null;
	private TextView noBtHintText;
	/**
	 * Set true only by bindCallback.onReqSuccess; nothing in this class clears it.
	 */
	public static boolean bindSucceeded = false;
	/**
	 * Set to 1 by startBinding once the throttle passes, and to 0 by onResume and the terminal
	 * MSG_UPDATE_UI tags; the connected poll shows the spinner while it is 1.
	 */
	private int bindState = -1;// 0--未进行绑定
	// 1--绑定中
	private boolean shouldFinishOnPause = true;
	/** Set while a system screen started for a result (requests 161 and 888) is open. */
	private boolean awaitingResult = false;
	/**
	 * Limits the restartScan in the not-found branch to one call per instance, taken only once
	 * Bluetooth permissions are present.
	 */
	private boolean permissionRequested = false;
	private boolean dialogShowing = false; // 对话框是否正在显示
	/**
	 * With the 3000 ms poll, the third consecutive not-found poll opens the dialog, about six
	 * seconds after the first one.
	 */
	private int notFoundCount = 0; // 连续未找到设备的次数
	private AlertDialog notFoundDialog; // 复用的未找到设备对话框
	/**
	 * Checks a six-character code typed by the user. For type 0 it accepts the code only when the
	 * connected terminal id ends with it; for example, id ABC123456789 accepts 456789 and rejects
	 * 45678.
	 */
	private DialogView.ClickListenerInterface pinDialogListener = new DialogView.ClickListenerInterface() {

		@Override
		public void onclik(int type, String data) {
			if (type == 0) {
				if (data.length() == 6 && bleTools.getTerminalId().endsWith(data)) {
					if (!bleTools.isConnected()) {
						Toast.makeText(BindingDeviceActivity.this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
						return;
					}
					// The server lookup decides the path. A record whose phone equals the user
					// name binds at once. An empty list binds and, when the default code is 1 and
					// a login type is stored for this user, also syncs. A failure is ignored.
					HttpClient.getInstance(context)
							.searchDevice(bleTools.getTerminalId(),new HttpResultListener.HttpSearchDeviceListener() {
								
								@Override
								public void success(List<BoundDevice> list) {
									if (list.size() > 0) {
										for (BoundDevice device : list) {
											if (device.phone.equals(app.session.userName)) {
												// Integer.parseInt throws NumberFormatException
												// unless getLoginId returns a decimal integer
												// string; the same precondition holds at every
												// bindingDevice call.
												bindingHelper.bindingDevice(Integer.parseInt(app
														.getLoginId()), bleTools.getTerminalId(),
														terminalName);
												return;
											}
											Toast.makeText(context, "设备已绑定",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										bindingHelper.bindingDevice(Integer.parseInt(app
												.getLoginId()), bleTools.getTerminalId(), terminalName);
										if (app.getDefaultCode()==1) {
											int loginType=app.getSpHelper().getInt("fxft_login_"+app.session.userName, 0);
											if (loginType!=0) {
												HttpClient.getInstance(app).syncBindDevice(loginType, bleTools.getTerminalId(), terminalName,null);
											}
										}
									}
								}

								@Override
								public void fail(String reason) {

								}
							});
				} else {
					Toast.makeText(context, "校验码不正确", Toast.LENGTH_SHORT).show();
				}

			}
		}

	};
	/**
	 * Receives the outcome of BindingHelper.bindingDevice. Success clears the pending name, stores
	 * 0 under the location key, sends command 26, opens MainActivity at tab index 2 and finishes.
	 * Failure shows the reason in the error view through tag -1.
	 */
	private IBaseCallback bindCallback = new IBaseCallback() {

		@Override
		public void onReqSuccess() {
			Toast.makeText(BindingDeviceActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
			app.session.pendingBindName = "";
			app.getSpHelper().putInt("sp_location_carbt_bind", 0);
			bindSucceeded = true;
			bleTools.sendCommand(26, 0);
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("index", 2);
			startActivity(intent);
			finish();
		}

		@Override
		public void onReqFailed(String reason) {
			// The removal stops any queued poll or init repeat from overwriting the error text
			// that is posted 50 ms later.
			uiHandler.removeMessages(MSG_UPDATE_UI);
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, reason), 50);
			Toast.makeText(BindingDeviceActivity.this, reason, Toast.LENGTH_SHORT).show();
		}
	};
	private BindingHelper bindingHelper;
	/**
	 * Throttle timestamp for startBinding: a call within 2000 ms of the last accepted one returns
	 * at once. Setting it to 0 forces the next call through.
	 */
	private long lastBindTime = 0;
	/**
	 * Counts startBinding attempts made while the terminal id or login id is still empty; reset to
	 * 0 as soon as both are present.
	 */
	private int retryCount = 0;
	BluetoothDevice bluetoothDevice = null;
	private BleCTools bleTools;
	private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {

		@Override
		public void onBleState(int state, int value) {
			// Re-posted with a 50 ms delay so the state is handled on the main looper, whatever
			// thread delivers the callback.
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BLE_STATE, state, value), 50);
		}

		@Override
		public void onBleMsg(int cmd, String msg) {

		}

		@Override
		public void onBleCommonMsg(int cmd) {
			// Command 1 starts the query sequence: bindStep becomes 1, the binding is queried, and
			// MSG_BIND_STEP fires 1800 ms later. Command 2 shows the not-activated view after 10
			// ms. Any other command only sends command 26.
			if (cmd == 1) {
				bindStep = 1;
				bleTools.queryBinding(app.session.userName);
				uiHandler.removeMessages(MSG_BIND_STEP);
				uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BIND_STEP, 0, 0), 1800);
			} else if (cmd == 2) {
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						String string = "设备号未激活\n设备号:" + app.session.deviceNumber
								+ "\n请联系客服:12345678900";
						if (extraMessage != null) {
							string = "设备号未激活\n设备号:" + app.session.deviceNumber + "\n" + extraMessage + "\n请联系客服:12345678900";
						}
						uiHandler.removeMessages(MSG_UPDATE_UI);
						uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, string), 50);
						bleTools.sendCommand(26, 0);
					}
				}, 10);
			} else {
				bleTools.sendCommand(26, 0);
			}
		}

		@Override
		public void onBleHealderMsg() {

		}

		@Override
		public void getdate(byte[] data, int cmd) {
		}
	};
	private BTUPDateLissenner scanListener = new BTUPDateLissenner() {

		@Override
		public void scanndevices(List<BleDevice> nativelist) {
			uiHandler.removeMessages(MSG_REFRESH_LIST);
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_REFRESH_LIST, 101, -1), 200);
		}
	};

	/**
	 * Reads bleTools.scanDevices directly on every call, so the rows follow whatever that list
	 * holds when the view refreshes.
	 */
	class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bleTools.scanDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return bleTools.scanDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_bt_item, parent, false);
				viewHolder.nameText = convertView.findViewById(R.id.name);
				viewHolder.addressText = convertView.findViewById(R.id.adress);
				viewHolder.stateText = convertView.findViewById(R.id.state);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The address is filled in but hidden. It is compared case-insensitively with
			// connectedAddress to choose the green connected label over the blue not-connected
			// label.
			viewHolder.nameText.setText(bleTools.scanDevices.get(position).device.getName());
			viewHolder.addressText.setText(bleTools.scanDevices.get(position).device.getAddress());
			viewHolder.addressText.setVisibility(View.GONE);
			if (bleTools.isConnected() && bleTools.connectedAddress.equalsIgnoreCase(bleTools.scanDevices.get(position).device.getAddress())) {
				viewHolder.stateText.setText("已连接");
				viewHolder.stateText.setTextColor(Color.GREEN);

			} else {
				viewHolder.stateText.setText("未连接");
				viewHolder.stateText.setTextColor(android.graphics.Color.parseColor("#FF69C4F9"));
			}
			return convertView;
		}

		private class ViewHolder {
			TextView nameText;
			TextView addressText;
			TextView stateText;
		}
	}

	/**
	 * Phone of the first server record when none matches this user; it appears in the
	 * already-bound and bind-failed messages.
	 */
	private String contactPhone = "";

	/**
	 * Holds the auto-connect target, or the scan entry whose address matches the connected device
	 * so its RSSI can be shown. Only a manual rescan clears it, so between polls a kept device is
	 * replaced only by a stronger one.
	 */
	private BleDevice nearestDevice = null;
	DeviceListAdapter deviceAdapter;
	/**
	 * Overrides dispatchMessage, not handleMessage. Runnables posted to this handler arrive with
	 * what 0, match none of the branches, and run only through super.dispatchMessage.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.what == MSG_RESCAN) {
				// A rescan is started only when app.isBtDevice() is true; otherwise the message is
				// dropped.
				if (app.isBtDevice()) {
					bleTools.startScan(true, scanListener);
				}
			} else if (msg.what == MSG_BLE_STATE) {
				int ble_state = msg.arg1;
				int state_value = msg.arg2;
				// For state 160, value 0 schedules a rescan in 2000 ms and value 1 schedules a UI
				// poll in 2000 ms; other values are ignored.
				if (ble_state == 160) {
					if (state_value == 0) {
						uiHandler.removeMessages(MSG_RESCAN);
						uiHandler.sendEmptyMessageDelayed(MSG_RESCAN, 2000);
					} else if (state_value == 1) {
						uiHandler.removeMessages(MSG_UPDATE_UI);
						uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 2000);
					}
				} else if (ble_state == 6) {
					if (state_value == 1) {
						bindingHelper.bindingDevice(Integer.parseInt(app.getLoginId()), bleTools.getTerminalId(),
								terminalName);
						if (app.getDefaultCode() == 1) {
							int loginType = app.getSpHelper().getInt("fxft_login_" + app.session.userName, 0);
							if (loginType != 0) {
								HttpClient.getInstance(app).syncBindDevice(loginType, bleTools.getTerminalId(), terminalName, null);
							}
						}

					} else if (state_value == 254) {
						uiHandler.removeMessages(MSG_UPDATE_UI);
						uiHandler.sendMessageDelayed(
								uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, "绑定超时，请长按一键启动按键重新绑定"), 50);
					} else if (state_value == 255) {
						uiHandler.removeMessages(MSG_UPDATE_UI);
						uiHandler.sendMessageDelayed(
								uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, "绑定超时，请在启动三十秒内绑定"), 50);

					} else if (state_value == 0) {
						uiHandler.removeMessages(MSG_UPDATE_UI);
						uiHandler.sendMessageDelayed(
								uiHandler.obtainMessage(MSG_UPDATE_UI, -2, 0, "请先连接手机蓝牙:" + bleTools.getDeviceName()), 50);
					}
				}
			} else if (msg.what == MSG_BIND_STEP) {
				// Second half of the query sequence. Step 1 moves to step 2, queries again and
				// re-checks in 1300 ms, so from startBinding the device gets about 1600 + 1300 =
				// 2900 ms to answer. If bindStep has become 100 or 200 by then, the phone is
				// bound; if it is still 0 or 2, the already-bound view is shown.
				if (bindStep == 1) {
					bindStep = 2;
					bleTools.queryBinding(app.session.userName);
					uiHandler.removeMessages(MSG_BIND_STEP);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BIND_STEP, 0, 0), 1300);
				} else if (bindStep == 200 || bindStep == 100) {

					bindStep = 0;
					bleTools.bindPhone(app.session.userName, 1);
				} else if (bindStep == 0 || bindStep == 2) {
					if (extraMessage == null) {
						extraMessage = "";
					}
					String string = "设备已绑定\n请联系:" + contactPhone + "\n解绑后重新绑定\nSN:" + app.session.deviceNumber + "\n"
							+ extraMessage + "\n如有问题，请联系客服";
					// Turns literal backslash-n pairs inside the inserted values, such as
					// contactPhone or extraMessage, into real line breaks.
					string = string.replace("\\n", "\n");
					// A non-zero first bind-fail counter swaps in the bind-failed text, unless the
					// device type is 1.
					if (bleTools.bindFailCount[0] > 0&&app.getDeviceType()!=1 ) {
						string="绑定失败\n" + contactPhone + "\n请连续开关钥匙,点火四次重新绑定\nSN:" + app.session.deviceNumber + "\n"
								+ extraMessage + "\n如有问题，请联系客服";
						string = string.replace("\\n", "\n");
					}
					uiHandler.removeMessages(MSG_UPDATE_UI);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, string), 50);
				}
			} else if (msg.what == MSG_REFRESH_LIST) {
				if (deviceAdapter != null) {
					deviceAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == MSG_UPDATE_UI) {
				scanMsgButton.setText("重新绑定");
				int stateTag = msg.arg1;
				if (stateTag == -1) {
					bindState = 0;
					loadingBar.setVisibility(View.GONE);
					titleText.setText(msg.obj.toString());
					btMsgButton.setVisibility(View.GONE);
					scanMsgButton.setVisibility(View.VISIBLE);
				} else if (stateTag == -2) {
					bindState = 0;
					loadingBar.setVisibility(View.GONE);
					titleText.setText(msg.obj.toString());
					btMsgButton.setVisibility(View.VISIBLE);
					scanMsgButton.setVisibility(View.GONE);
				} else if (stateTag == 100) {// 绑定
					bindState = 0;
					titleText.setText(msg.obj.toString());
					btMsgButton.setVisibility(View.GONE);
					scanMsgButton.setVisibility(View.VISIBLE);
					uiHandler.removeMessages(MSG_UPDATE_UI);
					// This repost carries tag 0, so five seconds later the screen goes back to
					// polling, or to the connected view if a link exists.
					uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 5000);
				} else if (stateTag == 200) {// 初始化
					titleText.setText(msg.obj.toString());
					btMsgButton.setVisibility(View.GONE);
					scanMsgButton.setVisibility(View.VISIBLE);
					// startBinding(1) runs again on every 3000 ms repeat; 3000 ms is longer than
					// its 2000 ms throttle, so each repeat gets through. A MSG_UPDATE_UI posted by
					// startBinding synchronously is removed by the next line; only posts from its
					// asynchronous callbacks replace the repeat.
					startBinding(1);
					uiHandler.removeMessages(MSG_UPDATE_UI);
					uiHandler.sendMessageDelayed(
							uiHandler.obtainMessage(MSG_UPDATE_UI, 200, 0,"正在初始化" ), 3000);
				} else if (!bleTools.isConnected()) {
					uiHandler.removeMessages(MSG_UPDATE_UI);
					uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 3000);
					BleDevice candidate = null;
					for (int i = 0; i < bleTools.scanDevices.size(); i++) {
						if (bleTools.scanDevices.get(i).rssi >= -68) {
							if (candidate != null) {
								if (candidate.rssi <= bleTools.scanDevices.get(i).rssi) {
									candidate = bleTools.scanDevices.get(i);
								}
							} else {
								candidate = bleTools.scanDevices.get(i);
							}
						} else if (bleTools.scanDevices.get(i).rssi >= -78) {
							if (candidate != null) {
								if (candidate.rssi <= bleTools.scanDevices.get(i).rssi) {
									candidate = bleTools.scanDevices.get(i);
								}
							} else {
								candidate = bleTools.scanDevices.get(i);
							}
						}
					}
					// Auto-connect needs a finished scan with one to three devices and at least
					// one at -78 dBm or better. The target is then the strongest of all listed
					// devices. Four or more devices, or none strong enough, after a finished scan
					// lead to the not-found view.
					if (candidate != null && !bleTools.isScanning()
							&& bleTools.scanDevices.size() > 0 && bleTools.scanDevices.size() <= 3) {
						for (BleDevice device : bleTools.scanDevices) {
							if (nearestDevice == null) {
								nearestDevice = device;
							} else {
								if (nearestDevice.rssi < device.rssi) {
									nearestDevice = device;
								}
							}
						}
						bleTools.connect(nearestDevice.device.getAddress());
						titleText.setText("连接中");
						btMsgButton.setVisibility(View.GONE);
						scanMsgButton.setVisibility(View.GONE);
						loadingBar.setVisibility(View.VISIBLE);
						noBtHintText.setVisibility(View.GONE);
					} else if (bleTools.isScanning()) {
						titleText.setText("搜索中");
						btMsgButton.setVisibility(View.GONE);
						scanMsgButton.setVisibility(View.GONE);
						loadingBar.setVisibility(View.VISIBLE);
						noBtHintText.setVisibility(View.GONE);
					} else {
						btMsgButton.setVisibility(View.GONE);
						titleText.setText("未找到设备");
						btMsgButton.setVisibility(View.GONE);
						scanMsgButton.setVisibility(View.VISIBLE);
						loadingBar.setVisibility(View.GONE);
						noBtHintText.setVisibility(View.VISIBLE);
						// 仅执行一次
						if (!permissionRequested) {
							// Restarts the scan only once Bluetooth permissions are present; while
							// they are missing, later polls keep trying.
							if (app.hasBluetoothPermissions(context)) {
								permissionRequested = true;
								bleTools.restartScan();
							}
						}
						// 对话框显示时停止计数，防止在对话框后重新开始倒计时
						if (!dialogShowing) {
							notFoundCount++;
						}
						if (notFoundCount >= 3) {
							notFoundCount = 0; // 真正显示对话框时重置计数
							showNotFoundDialog();
						}
					}
				} else {
					// Connected: once the views are set, the pending poll is removed and not
					// reposted, so polling stops. The not-found dialog is closed if open. Any
					// exception from the address lookup, for example a null connectedDevice, is
					// swallowed, and the title then shows no RSSI.
					scanMsgButton.setText("绑定车辆");
					// 取当前已连接的设备以显示其信号强度
					try {
						for (BleDevice device : bleTools.scanDevices) {
							if (!TextUtils.isEmpty(device.device.getAddress()) && device.device.getAddress()
									.equalsIgnoreCase(bleTools.connectedDevice.getAddress())) {
								nearestDevice = device;
							}
						}
					} catch (Exception e) {
					}
					if (bindState == 1) {
						titleText.setText("绑定中："+bleTools.getDeviceName());
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						if (nearestDevice==null) {
							titleText.setText("车辆："+bleTools.getDeviceName());
						}else {
							titleText.setText("车辆："+bleTools.getDeviceName()+":"+nearestDevice.rssi+"dBm");
						}
						loadingBar.setVisibility(View.GONE);
					}
					btMsgButton.setVisibility(View.GONE);
					scanMsgButton.setVisibility(View.VISIBLE);
					if (notFoundDialog != null && notFoundDialog.isShowing()) {
						notFoundDialog.dismiss();
					}
					uiHandler.removeMessages(MSG_UPDATE_UI);
				}
			}
		};
	};

	/**
	 * Asks BleCTools for the devices connected on a Bluetooth profile. If the first connected
	 * device is named CLASSIC_DEVICE_NAME, the screen finishes. In every other case, including
	 * service loss, it shows one reused dialog whose confirm opens Bluetooth settings and whose
	 * buttons both finish the screen.
	 */
	private void checkClassicBluetooth() {
		bleTools.queryConnectedDevices(new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceDisconnected(int profile) {
				if (btDialog == null) {
					btDialog = new CustomDialog(BindingDeviceActivity.this);
					btDialog.setTitle("提示");
					if (app.stateD==1) {
						btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
                    }else {
                    	btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
					}
					btDialog.setConfirmText("连接");
					btDialog.setCancelText("取消");
					btDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {

						@Override
						public void onTextTitleClick() {
						}

						@Override
						public void onConfirmClick() {
							finish();
							Intent intent = new Intent(
									android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}

						@Override
						public void onCancelClick() {
							finish();
						}
					});
				} else {
					if (app.stateD==1) {
						btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
                    }else {
                    	btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
					}
				}
				try {
					// Guarded because showing a dialog for an activity that is finishing or gone
					// can throw a window exception; any failure is only logged.
					if (!btDialog.isShowing()) {
						btDialog.show();
					}
				} catch (Exception e) {
					LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
				}
			}

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				List<BluetoothDevice> devices = proxy.getConnectedDevices();
				// Only the first connected device is checked, and its name is compared
				// case-insensitively.
				if (devices != null && devices.size() > 0 && devices.get(0) != null
						&& devices.get(0).getName() != null
						&& devices.get(0).getName().equalsIgnoreCase(BleCTools.CLASSIC_DEVICE_NAME)) {
					finish();
					return;
				}
				if (btDialog == null) {
					btDialog = new CustomDialog(BindingDeviceActivity.this);
					btDialog.setTitle("提示");
					if (app.stateD==1) {
						btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
                    }else {
                    	btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
					}
					btDialog.setConfirmText("连接");
					btDialog.setCancelText("取消");
					btDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {

						@Override
						public void onTextTitleClick() {
						}

						@Override
						public void onConfirmClick() {
							finish();
							Intent intent = new Intent(
									android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}

						@Override
						public void onCancelClick() {
							finish();
						}
					});
				} else {
					if (app.stateD==1) {
						btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
                    }else {
                    	btDialog.setMessage("手机经典蓝牙未连接，请连接经典蓝牙");
					}
				}
				try {
					if (!btDialog.isShowing()) {
						btDialog.show();
					}
				} catch (Exception e) {
					LogUtils.i("dialog", "---bt dialog erorr---" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Needs backButton, which initViews assigns, so onCreate must call initViews first.
	 */
	private void initBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			};

		});
	}

	/**
	 * Lists only the permissions still missing. Location is added with state 0 when neither fine
	 * nor coarse location is granted, or with state -2 when the fine-location rationale should be
	 * shown. Android 12 and later also get BLUETOOTH_SCAN. The 32 and 35 passed here are the
	 * request codes that onRequestPermissionsResult handles.
	 */
	private void checkPermissions() {
		if (permissionDialog == null) {
			permissionDialog = new CustomPromissDialog(this);
		}
		permissionDialog.setTitle("权限申请");
		permissionDialog.setCancelable(false);
		permissionDialog.setMessage(getResources().getString(R.string.app_name) + "需要允许以下权限才能正常使用部分功能");
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, 
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionDialog.addPermissionItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION, 32, 0);
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				permissionDialog.addPermissionItem("位置权限", "用于扫描和连接(位置信息--始终允许)", Manifest.permission.ACCESS_FINE_LOCATION, 32, -2);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if(ContextCompat.checkSelfPermission(BindingDeviceActivity.this,
					Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				permissionDialog.addPermissionItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)",
						Manifest.permission.BLUETOOTH_SCAN, 35, 0);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(BindingDeviceActivity.this,
					Manifest.permission.BLUETOOTH_SCAN)) {
				permissionDialog.addPermissionItem("蓝牙扫描和连接", "用于连接和扫描设备蓝牙(获取附近设备--允许)",
						Manifest.permission.BLUETOOTH_SCAN, 35, -2);
			}
		}

		permissionDialog.showPermissions();
	}

	/**
	 * The loading bar and both buttons start hidden; the first MSG_UPDATE_UI, which onResume
	 * schedules, decides which ones appear.
	 */
	private void initViews() {
		loadingBar = findViewById(R.id.loding_new);
		titleText = findViewById(R.id.new_bind_title);
		btMsgButton = findViewById(R.id.new_btn_msg_bt);
		scanMsgButton = findViewById(R.id.new_btn_msg_scann);
		btMsgButton.setVisibility(View.GONE);
		scanMsgButton.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		noBtHintText = findViewById(R.id.no_bt_hini);
		noBtHintText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("web_url", "http://help.example:8099/bind_hini_index.html");
				startActivity(intent);
			}
		});
		btMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lets the screen survive the trip to Bluetooth settings. onResume then clears the
				// flag and rescans without dropping a live connection.
				shouldFinishOnPause = false;
				Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		scanMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// When a device is connected, the button binds instead of rescanning; that path is
				// still subject to the 2000 ms throttle in startBinding.
				if (bleTools.isConnected()) {
					notFoundCount = 0; // 手动触发绑定时重置计数
					startBinding(1);
					return;
				}
				notFoundCount = 0; // 重置计数
				dialogShowing = false; // 重置对话框状态
				// A manual rescan clears the list, drops any connection and clears the binding
				// before scanning. The first UI poll comes 3000 ms later.
				bleTools.scanDevices.clear();
				nearestDevice = null;
				bleTools.disconnect();
				app.session.deviceBound = false;
				bleTools.startScan(true, scanListener);
				uiHandler.removeMessages(MSG_UPDATE_UI);
				uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 3000);
				titleText.setText("搜索中");
				btMsgButton.setVisibility(View.GONE);
				scanMsgButton.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
			}
		});
		((TextView) findViewById(R.id.titlename)).setText("绑定设备");

		backButton = findViewById(R.id.back);
		findViewById(R.id.bind_hini).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("web_url", "http://help.example:8099/user_book.html");
				startActivity(intent);
			}
		});
	}

	/**
	 * awaitingResult keeps onPause from finishing the screen while the location settings screen is
	 * open; onActivityResult clears it.
	 */
	private void showGpsDialog() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("GPS定位未打开")
				.setMessage("绑定需要打开定位,请开启定位功能").setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						awaitingResult = true;
						startActivityForResult(intent, 888);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Keeps a single dialog instance and reopens it. Both buttons reset the count, clear the
	 * device list and reset the scan; the help button also opens the help page and finishes this
	 * screen.
	 */
	private void showNotFoundDialog() {
		// 避免重复显示对话框
		if (dialogShowing) {
			return;
		}
		dialogShowing = true;

		// 对话框已存在时直接复用
		if (notFoundDialog != null) {
			if (!notFoundDialog.isShowing()) {
				notFoundDialog.show();
			}
			return;
		}

		// 创建新的对话框
		notFoundDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("未找到设备")
				.setMessage("1.手机蓝牙连接是否已打开,手机不能配对连接带（BLE）的蓝牙,请取消配对\n2.手机要贴近车辆或仪表，车辆蓝牙如果被其它设备或者软件连接，请断开其它设备的蓝牙连接\n3.尝试重新绑定，如果不成功请退出app再绑定")
				.setNegativeButton("查看绑定说明", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogShowing = false;
						notFoundCount = 0;
						bleTools.scanDevices.clear();
						bleTools.resetScan(true);
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("web_url", "http://help.example:8099/bind_hini_index.html");
						startActivity(intent);
						finish();
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogShowing = false;
						notFoundCount = 0;
						bleTools.scanDevices.clear();
						bleTools.resetScan(true);
						notFoundDialog.dismiss();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back or a tap outside closes it too; the count goes on.
						dialogShowing = false;
					}
				}).show();
	}

	/**
	 * mode 1 comes from the UI and the init loop, and 5 from a successful activation; 4 and 0 are
	 * also handled. Mode 4 binds over Bluetooth without a server lookup. Mode 5 does the same
	 * after the sub-user check. Every other mode searches the server first.
	 */
	private void startBinding(int mode) {
		long nowTime = System.currentTimeMillis();
		// For example, a call at 10,000 ms after one accepted at 8,500 ms differs by 1,500 ms and
		// is ignored. Since lastBindTime is set before the checks below, a call that fails those
		// checks still starts a new 2 s window.
		if (nowTime - lastBindTime <= 2000) {
			return;
		}
		dialogShowing = false; // 重置对话框状态
		if (mode== 1) {

			titleText.setText("绑定中："+bleTools.getDeviceName());
			loadingBar.setVisibility(View.VISIBLE);
		}
		lastBindTime = nowTime;
		// Set before the checks, so an early return leaves bindState at 1 until onResume or a
		// terminal UI tag resets it.
		bindState = 1;

		if (!app.session.loggedIn) {
			Toast.makeText(app, "请先登陆账号", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(BindingDeviceActivity.this, GuideLoginActivity.class));
			finish();
			return;
		}
		if (!bleTools.isConnected()) {
			Toast.makeText(BindingDeviceActivity.this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!app.hasBluetoothPermissions(app)) {
			Toast.makeText(BindingDeviceActivity.this, "请在手机设置打开蓝牙权限", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Only warns; binding continues with GPS off.
		if (!LocationUtils.isGpsEnabled(app)) {
			ToastUtils.instance.show(BindingDeviceActivity.this,"GPS定位未打开" , Gravity.CENTER);
		}
		if (TextUtils.isEmpty(bleTools.getTerminalId()) || TextUtils.isEmpty(app.getLoginId())) {

			// With connectState 1 or 2, or on the first empty attempt, the init loop is started
			// through tag 200. With connectState 0, for example, the first call makes retryCount 1
			// and starts the loop, while the second makes it 2 and queries the binding over
			// Bluetooth instead.
			retryCount++;
			if (bleTools.connectState == 1 || 
					bleTools.connectState == 2 
					|| retryCount < 2) {
				ToastUtils.instance.show(BindingDeviceActivity.this,"初始化中..." , Gravity.CENTER);
				uiHandler.removeMessages(MSG_UPDATE_UI);
				uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, 200, 0, "正在初始化"), 500);
			} else if (retryCount >= 2) {
				bleTools.queryBinding(app.session.userName);
			}

			return;
		}
		retryCount = 0;
		if (mode == 4) {
			
			bleTools.bindPhone(app.session.userName, 1);
			return;
		}
		bindState = 1;
		if (mode== 5) {
			if (app.session.userType == 1) {
				Toast.makeText(app, "子用户鉴权", Toast.LENGTH_SHORT).show();
				uiHandler.removeMessages(MSG_UPDATE_UI);
				finish();
				return;
			}
			uiHandler.removeMessages(MSG_UPDATE_UI);
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, 100, 0, "正在绑定"), 500);
			bleTools.bindPhone(app.session.userName, 1);
			return;
		}

		HttpClient.getInstance(context).searchDevice(bleTools.getTerminalId(), new HttpResultListener.HttpSearchDeviceListener() {

			@Override
			public void success(List<BoundDevice> list) {
				// Sub-users, userType 1, are stopped here and the screen closes whenever the
				// terminal already has records.
				if (list.size() > 0) {
					if (app.session.userType == 1) {
						Toast.makeText(app, "子用户鉴权", Toast.LENGTH_SHORT).show();
						uiHandler.removeMessages(MSG_UPDATE_UI);
						finish();
						return;
					}
					// The first record matching this phone binds at once and returns. Otherwise
					// the first record's phone becomes the contact and the step sequence starts.
					for (BoundDevice device : list) {
						if (device.phone.equals(app.session.userName)) {
							uiHandler.removeMessages(MSG_UPDATE_UI);
							uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, 100, 0, "正在绑定"), 500);
							bleTools.bindPhone(app.session.userName, 1);
							return;
						}
					}
					contactPhone = list.get(0).phone;
					bindStep = 1;
					bleTools.queryBinding(app.session.userName);
					uiHandler.removeMessages(MSG_BIND_STEP);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BIND_STEP, 0, 0), 1600);
				} else {
					// An empty server list binds directly only for modes 0 and 1; any other mode
					// that reaches here does nothing further.
					if (mode ==0||mode==1) {
						uiHandler.removeMessages(MSG_UPDATE_UI);
						uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, 100, 0, "正在绑定"), 500);
						bleTools.bindPhone(app.session.userName, 1);
					}
				}
			}

			@Override
			public void fail(String reason) {
				// A serial-not-found failure leads to activation. Sub-users are stopped. An online
				// device gets control code 282 for HID devices or 284 otherwise, and an offline
				// one gets Bluetooth command 1. Any other failure shows the reason with the phone
				// and SN.
				if (app.isSerialNotFound(reason)) {
					if (app.session.userType == 1) {
						Toast.makeText(app, "子用户鉴权", Toast.LENGTH_SHORT).show();
						uiHandler.removeMessages(MSG_UPDATE_UI);
						finish();
						return;
					}
					if (app.isDeviceOnline()) {
						int code = app.isHidDevice() ? 282 : 284;
						HttpClient.getInstance(BindingDeviceActivity.this).controlDevice(app.session.deviceNumber, code, new HttpResultListener.HttpNetDeviceContorListener() {

							@Override
							public void success() {
								// Zeroing the throttle lets the immediate startBinding(5) through
								// even though the first call was accepted under two seconds ago.
								lastBindTime = 0;
								startBinding(5);
							}

							@Override
							public void fail(String reason) {
								String string = reason + "\nphone:" + app.session.userName + "\nSN:"
										+ app.session.deviceNumber + "\n激活失败，请重新绑定";
								string = string.replace("\\n", "\n");
								uiHandler.removeMessages(MSG_UPDATE_UI);
								uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, string), 50);
							}

							@Override
							public void successCode(int code) {
								// A coded reply counts as failure and shows the outer
								// search-failure reason, not the control reply.
								String string = reason + "\nphone:" + app.session.userName + "\nSN:"
										+ app.session.deviceNumber + "\n激活失败，请重新绑定";
								string = string.replace("\\n", "\n");
								uiHandler.removeMessages(MSG_UPDATE_UI);
								uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, string), 50);
							}
						});
					} else {
						bleTools.sendCommand(1, 0);
					}
				} else {
					String string = reason + "\nphone:" + app.session.userName + "\nSN:"
							+ app.session.deviceNumber + "\n如有问题，请联系客服";
					string = string.replace("\\n", "\n");
					uiHandler.removeMessages(MSG_UPDATE_UI);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_UPDATE_UI, -1, 0, string), 50);
				}
			}
		});

	}

	/**
	 * Request code 20 is none of the codes handled in onRequestPermissionsResult, so its result
	 * goes to the superclass.
	 */
	public void requestAudioPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 20);
		}
	}

	/**
	 * finish is overridden so that every exit path resets bindStep. When a device is bound it
	 * also starts UpdateService and, if connected, reopens channel 0 once it is missing, null or
	 * in link state 0.
	 */
	@Override
	public void finish() {
		super.finish();
		// Reset after super.finish so that every exit path, including the back button, the dialogs
		// and onPause, starts the next instance at step 0.
		bindStep = 0;
		if (app.session.deviceBound) {
			// The service is started from the application context, and again on each call, since
			// finish can be reached more than once.
			Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
			context.startService(intent);
		}
		if (bleTools.isConnected()) {
			if (app.session.deviceBound) {
				// 通道 0 尚未连接时重新建立连接
				if (LinkService.ipInfoMap!=null
						&& (!LinkService.ipInfoMap.containsKey(0)
						||LinkService.ipInfoMap.get(0)==null
						|| LinkService.ipInfoMap.get(0).linkState==0)) {
					// The terminal serial is set before the channel parameters and socket creation
					// for channel 0.
					LinkService.terminalSn = app.session.deviceNumber;
					
					LinkService.socketClient.setTcpParams(0, "tcp.example", 5051, "", 0);
					LinkService.socketClient.createSocket(0);
				}
			}
		}
	}

	@Override
	@SuppressLint("MissingPermission")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_device);
		ImmersionBar.with(this).init();
		context = this;
		bindStep = 0;
		terminalName = getResources().getString(R.string.terminalName);
		bleTools = app.getBleTools();
		bindingHelper = new BindingHelper(app, bindCallback);
		bleTools.registerListener(bleListener, getLocalClassName());
		initViews();
		initBackButton();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled()
				&& app.hasBluetoothPermissions(this)) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			awaitingResult = true;
			startActivityForResult(enableBtIntent, PhoneApplication.REQUEST_ENABLE_BT);
		} else {
			if (!app.checkPermissions(this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkPermissions();
				} 
			}else {
				if (!LocationUtils.isGpsEnabled(this)) {
					showGpsDialog();
				}
			}
		}

		app.session.startupState = 0;
	}

	@Override
	protected void onDestroy() {
		// Teardown order matters. The listener is unregistered before the handler queue is
		// cleared, so a BLE callback that arrives late cannot post a message nobody will remove.
		extraMessage = null;
		bindStep = 0;
		// When no device is bound, teardown drops a connection unless keep-connected is set. It
		// also clears the fail counter and restores the login state.
		if (bleTools.isScanning()) {
			bleTools.setScanning(false);
		}
		if (bleTools.isConnected()) {
			if (!app.session.deviceBound) {
				if (!bleTools.isKeepConnected()) {
					bleTools.disconnect();
				}
			}
		}
		bleTools.unregisterListener(bleListener, getLocalClassName());
		uiHandler.removeCallbacksAndMessages(null);
		// Command 26 is sent on every destroy, whether or not a binding happened.
		bleTools.sendCommand(26, 0);
		if (!app.session.deviceBound) {
			bleTools.bindFailCount[0] = 0;
			app.restoreLoginState(app.session.loginId);
		}
		app.busy = false;
		app.session.sessionToken = null;
		try {
			// Blocks the main thread for 300 ms before super.onDestroy.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen finishes the activity, except while the permission dialog is showing,
		// because the system permission prompt also pauses the activity, and while a system screen
		// this one asked a result of (Bluetooth on, location settings) is open.
		if (shouldFinishOnPause && !awaitingResult) {
			// The permission dialog is checked here as well as the flags, so granting in the
			// system prompt does not close the screen.
			if (permissionDialog != null && permissionDialog.isShowing()) {

			} else {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the system screen; onResume then scans again.
		awaitingResult = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Codes 32 and 35 are handled the same way. On a grant the dialog row is marked, GPS is
		// checked after 100 ms, a scan starts if nothing is connected, and a poll runs in 2000 ms.
		// An empty grantResults, such as a cancelled request, counts as denied.
		if (requestCode == 32) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionDialog.updatePermissionState(32, 1);
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!LocationUtils.isGpsEnabled(BindingDeviceActivity.this)) {
							showGpsDialog();
						}
					}
				}, 100);
				if (!bleTools.isConnected()) {
					bleTools.startScan(false, scanListener);
				}
				uiHandler.removeMessages(MSG_UPDATE_UI);
				uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 2000);
			} else {
				permissionDialog.updatePermissionState(32, 0);
			}
		} else if (requestCode == 35) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionDialog.updatePermissionState(35, 1);
				uiHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!LocationUtils.isGpsEnabled(BindingDeviceActivity.this)) {
							showGpsDialog();
						}
					}
				}, 100);
				if (!bleTools.isConnected()) {
					bleTools.startScan(false, scanListener);
				}
				uiHandler.removeMessages(MSG_UPDATE_UI);
				uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 2000);
			} else {
				permissionDialog.updatePermissionState(35, 0);
			}

		} else if (requestCode == 34) {
			// Codes 34 and 33 only update the dialog row; no scan or poll follows.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionDialog.updatePermissionState(34, 1);

			} else {
				permissionDialog.updatePermissionState(34, 0);
			}
		} else if (requestCode == 33) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionDialog.updatePermissionState(33, 1);

			} else {
				permissionDialog.updatePermissionState(33, 0);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed so permissions granted from system settings while the screen was away show as
		// granted.
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.refreshPermissions();
		}
		bindState = 0;
		// A plain resume, which includes the first one after onCreate, drops any connection and
		// starts a fresh scan. A return from Bluetooth settings keeps a live connection and passes
		// false to startScan while connected. Either way the first poll follows in 2000 ms.
		if (shouldFinishOnPause) {
			// 重新扫描
			bleTools.disconnect();
			if (bleTools.isConnected()) {
				bleTools.startScan(true, scanListener);
			}else{
				bleTools.startScan(true, scanListener);
			}

		} else {
			// 重新扫描
			shouldFinishOnPause = true;
			if (bleTools.isConnected()) {
				bleTools.startScan(false, scanListener);
			} else {
				bleTools.startScan(true, scanListener);
			}

		}
		uiHandler.removeMessages(MSG_UPDATE_UI);
		uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 2000);

	}

}
