/*
 * Connects a smart pen over Bluetooth and previews its strokes before handwriting practice starts.
 * After the view is built, it checks Bluetooth, asks the user to enable it if it is off, then
 * binds the pen service and sets up an empty scan list. Tapping the status label scans for pens,
 * and choosing a device connects to it, as does a scan that ends with exactly one pen. Later
 * connection states arrive through OnStateChangeListener, which the host activity calls.
 * onPenInitComplete enables the start button and shows the writing area, where each pen point
 * moves an indicator and draws on the board. The host must implement Callback, which supplies the
 * host's name, the connect-state listener, the titles and navigation onward.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.stukid.penwrapper.BLEDevice;
import com.example.stukid.penwrapper.BatteryState;
import com.example.stukid.penwrapper.ConnectionState;
import com.example.stukid.penwrapper.PenWrapper;
import com.example.stukid.penwrapper.Point;
import com.example.stukid.penwrapper.WrapperListeners;
import com.example.stukid.penwrapper.WrapperSceneType;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.ui.adapters.PenAdapter;
import com.zendeza.cloud.ui.listeners.OnStateChangeListener;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.PenView;
import com.zendeza.cloud.widgets.DrawingBoard;

import java.util.HashMap;

/**
 * The host activity must implement Callback and also be a CloudPenActivity, because onViewCreated
 * casts getActivity() to register this fragment as its state listener.
 */
public class PenConnectionFragment extends CloudFragment implements
		HeadView.HeadLeftViewClickListener, View.OnClickListener,
		OnStateChangeListener {
	public static final String TAG = "PenConnectionFragment";
	private TextView mStartView;
	private TextView connectedStatusView;//connect status
	private TextView connectedPennameView;//connect pen name
	/**
	 * Starts empty and is set from the chosen device right after connectionPen is called; it is
	 * shown only once onPenInitComplete fires.
	 */
	private String penName="";
	private ListView scan_list;//扫描列表
	private FrameLayout rwb_layout;
	private PenAdapter mPenAdapter;
	private DrawingBoard mDrawingBoard;//笔迹
	private PenView mPenView;//笔迹指示圆球
	private PenWrapper mPenWrapper;//笔接口
	/**
	 * Set in onAttach; every later use dereferences it without a null check, so onAttach must run
	 * first.
	 */
	private Callback mCallback;

	public static PenConnectionFragment newInstance() {
		PenConnectionFragment instance = new PenConnectionFragment();
		return instance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time, so a host without Callback is reported at once rather than as a
		// NullPointerException later.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the PenConnectionFragment#Callback.");
		}

		mCallback = ((Callback) activity);
	} 

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pen_connection, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		/** 声明标题栏 */
		HeadView headView = findView(R.id.head_view);
		headView.setLeftViewClickListener(this);
		
		/** connect status */
		connectedStatusView = findView(R.id.connected_status);
		
		/** 声明开始练字按钮 */
		mStartView = findView(R.id.start);
		mStartView.setOnClickListener(this);
		// Stays disabled until onPenInitComplete reports a ready pen, and onDisconnected disables
		// it again.
		mStartView.setEnabled(false);

		/** 扫描到的笔列表 */
		scan_list = findView(R.id.scan_list);

		/**练字界面，暂时隐藏*/
		rwb_layout = findView(R.id.rwb_layout);
		// Stays hidden until initPage shows it once a scene type is set.
		rwb_layout.setVisibility(View.GONE);
		
		/** 笔迹显示 */
		mDrawingBoard = findView(R.id.rwb);
		
		/** connected pen name*/
		connectedPennameView = findView(R.id.connected_pen_name);
		
		/** 按钮监听 */
		connectedStatusView.setOnClickListener(this);
		
		/** 获取笔 */
		mPenWrapper = PenWrapper.getInstance(CloudApplication.getInstance()
				.getApplicationContext());

		TextView titleView = findView(R.id.title);
		TextView infoView = findView(R.id.info);

		// Only the paper homework host gets a title and section header; other hosts keep the
		// layout's own text.
		if (mCallback.attachWho().equals("PaperHomeworkActivity")){
			headView.setTitle(mCallback.getPaperTitle());

			PaperHomeworkPreviewFragment.SectionInfo sectionInfo = mCallback.getSectionInfo();
			String itemTitle = sectionInfo.title;
			String title = "";
			String info = "";
			// Splits on full-width parentheses: "Reading（Part A）" gives title "Reading" and info
			// "Part A". With no closing parenthesis, lastIndexOf returns -1 and the second
			// substring throws; the catch leaves the title set and info empty.
			int index = itemTitle.indexOf("（");
			if (index == -1) {
				title = itemTitle;
				info = "";
			}else {
				try {
					title = itemTitle.substring(0, index);
					info = itemTitle.substring(index+1, itemTitle.lastIndexOf("）"));
				}catch (Exception e){}
			}
			titleView.setText(title);
			infoView.setText(info);
		}

		// The indicator is added inside rwb_layout on top of the drawing board, so it is shown and
		// hidden with it.
		mPenView = new PenView(getActivityContext());
		rwb_layout.addView(mPenView);

		// penBindService runs now if the adapter is on; otherwise it runs after the enable dialog
		// returns to onActivityResult.
		OpenBluetooth();

		((CloudPenActivity)getActivity()).setOnStateChangeListener(this);
	}
	
	/** 检验是否有蓝牙设备 */
	private void OpenBluetooth() {
		// With no adapter, only a toast is shown and the service is never bound, so mPenAdapter
		// stays null.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			CloudToast.create(getActivityContext(),getString(R.string.connecting_nobluetooth), 2000).show();
			return;
		}
		//有蓝牙啓动服务
		if (!mBluetoothAdapter.isEnabled()) {
			Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(mIntent, 1);
		}else
			penBindService();
	}

	/** 判断蓝牙是否打开 */
	private boolean isOpenBlueTooth(){
		// Returns true only when an adapter exists and is enabled; with no adapter it also shows
		// the no-Bluetooth toast.
		boolean isOpenBlueTooth=false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			CloudToast.create(getActivityContext(),getString(R.string.connecting_nobluetooth), 2000).show();
		} else if (mBluetoothAdapter.isEnabled()) {
			isOpenBlueTooth=true;
		}else
			isOpenBlueTooth=false;

		return isOpenBlueTooth;
	}


	/** 打开蓝牙并绑定服务 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// Request code 1 is the enable-Bluetooth request.
			if (resultCode == Activity.RESULT_OK) {
				penBindService();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// On cancel the service stays unbound, and only a toast says why.
				CloudToast.create(getActivityContext(),getString(R.string.connecting_forbidbluetooth), 2000).show();
			}
		}
	}

	/** 绑定服务 */
	private void penBindService() {
		CloudToast.create(getActivityContext(),getString(R.string.connecting_bluetoothopening), 2000).show();
		connectedStatusView.setText(getApplicationContext().getString(
				R.string.service_ble_start));
		mPenWrapper
				.bindPenService("com.smart.pen.core.services.SmartPenService");
		isPenServiceReady("com.smart.pen.core.services.SmartPenService");
	}

	
	/** 功能是否就緒 */
	private void isPenServiceReady(String svrName) {	
		// Does not query the service; it turns the status label into a scan trigger and installs a
		// new PenAdapter, replacing any earlier list each time the service is bound.
		connectedStatusView.setEnabled(true);
		connectedStatusView.setText(getApplicationContext().getString(
				R.string.connecting_start));
		
		mPenAdapter = new PenAdapter(getActivityContext());
		scan_list.setAdapter(mPenAdapter);
		// Picking a row stops scanning before connecting, then records the name and hides the
		// list; complete repeats these steps when exactly one pen was found.
		scan_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mPenWrapper.stopScanDevice();
				BLEDevice item = mPenAdapter.getItem(arg2);
				connectionPen(item.getAddress());
				penName=item.getName();
				scan_list.setVisibility(View.GONE);
			}
		});
	}

	private void connectionPen(String address) {
		// Point listening starts before the connection, so points sent after it succeeds reach
		// onPointChangeListener.
		mPenWrapper.startListenPointChange(onPointChangeListener);

		// A null or empty address falls back to the host intent's "value" extra: only the USB pen
		// service name goes straight to the default scene, and anything else shows the address
		// error toast.
		if (address != null && !address.isEmpty()) {
			connectDevice(address);
		} else {
		String value = getActivity().getIntent().getStringExtra("value");

		if (value != null && !value.isEmpty()
				&& value.equals("com.smart.pen.core.services.UsbPenService")) {
			initSceneType();// 进入默认场景
		} else {
			CloudToast.create(getActivityContext(),getString(R.string.pen_ip_error), 2000).show();
		}
		}
	}
	
	/*** 默认场景类型A4*/
	private void initSceneType() {
		initSceneType(false);
	}
	
	/**场景类型rdbtn功能，暂时隐藏*/
	private void initSceneType(boolean isShow) {
		WrapperSceneType sceneType = mPenWrapper.getSceneType();
		// Both branches end the same way, setting A4 and calling initPage, so an unset scene or
		// isShow only adds the building of the label array.
		if (sceneType == WrapperSceneType.NOTHING || isShow) {
			// 选择场景类型
			String[] types = new String[] {
					getString(R.string.connecting_a4_portrait),
					getString(R.string.connecting_a4_landscape),
					getString(R.string.connecting_a5_portrait),
					getString(R.string.connecting_a5_landscape) };
									mPenWrapper.setSceneType(WrapperSceneType.A4);
									initPage();
		} else {
			mPenWrapper.setSceneType(WrapperSceneType.A4);
			initPage();
		}
	}


	/** 笔迹界面 */
	private void initPage() {
		rwb_layout.setVisibility(View.VISIBLE);
		// Mode 1 with a 275 by 245 dp board, converted to pixels through Utils.dip2px.
		mDrawingBoard.setMode(1);
		mDrawingBoard.setSize(Utils.dip2px(getActivityContext(), 275), Utils.dip2px(getActivityContext(), 245));
	}

	/** 连接设备 */
	private void connectDevice(String address) {
		// Only CONNECTING counts as success here; later state changes reach this fragment through
		// the OnStateChangeListener registered in onViewCreated.
		ConnectionState proState = mPenWrapper.connectDevice(address,mCallback.getOnConnectStateListener());
		if (proState != ConnectionState.CONNECTING) {// 連接失敗
			// Any other state drops the connection and the service binding, marks the label as
			// failed, and reruns the Bluetooth check, which rebinds the service if the adapter is
			// on.
			mPenWrapper.disconnectDevice();
			mPenWrapper.unBindPenService();
			CloudToast.create(getActivityContext(),getString(R.string.connected_fail), 2000).show();
			connectedStatusView.setEnabled(true);
			connectedStatusView
					.setText(getApplicationContext().getString(
							R.string.smart_pen_connected_failed));
			OpenBluetooth();
		}else{
			connectedStatusView
					.setText(getApplicationContext().getString(
							R.string.connecting));
			connectedStatusView.setEnabled(false);
		}
	}

	@Override
	public void onLeftViewClick(TextView textView) {
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Paper homework goes back to its preview fragment, and other hosts get the default back
		// handling; returning true marks the press as handled.
		if (mCallback.attachWho().equals("PaperHomeworkActivity")) {
			mCallback.showPaperHomeworkPreviewFragment(this);
		} else {
			super.onActivityBackPressed();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mStartView) {
			// 开始練字
			if (mCallback.attachWho().endsWith("MessageHomeworkActivity")) {
				mCallback.showMessageHomeworkFragment(this);
			} else if (mCallback.attachWho().endsWith("PaperHomeworkActivity")) {
				mCallback.showPaperHomeworkFragment(this);
			}
		}

		if (v == connectedStatusView) {

			//连接失败时重新打开蓝牙，否则重新扫描
			if (connectedStatusView.getText().toString().equals(getString(R.string.smart_pen_connected_failed))){
				OpenBluetooth();
			} else {
				boolean falg = isOpenBlueTooth();
				if (falg) {
					connectedStatusView.setText(getApplicationContext().getString(R.string.connecting_scanning));
					connectedStatusView.setEnabled(false);
					mPenAdapter.clearItems();
					mPenAdapter.notifyDataSetChanged();
					mPenWrapper.startScanDevice(onScanDeviceListener);
				} else {
					connectedStatusView.setText(getApplicationContext().getString(
							R.string.smart_pen_connected_failed));
					connectedStatusView.setEnabled(true);
				}
			}
        }
	}
	
	//扫描设备监听
	private WrapperListeners.OnScanDeviceListener onScanDeviceListener = new WrapperListeners.OnScanDeviceListener() {
		@Override
		public void find(BLEDevice device) {
			// Each found device resizes the list so every row shows without scrolling: the height
			// is the sum of measured row heights plus the dividers between rows, so three 48 px
			// rows with 2 px dividers give 144 + 2 × 2 = 148 px.
			mPenAdapter.addItem(device);
			int totalHeight = 0;
			for (int i = 0; i < mPenAdapter.getCount(); i++) {
				View listItem = mPenAdapter.getView(i, null, scan_list);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			
			ViewGroup.LayoutParams params = scan_list.getLayoutParams();
			
			params.height = totalHeight
					+ (scan_list.getDividerHeight() * (scan_list.getCount() - 1));
			((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
			scan_list.setLayoutParams(params);

			mPenAdapter.notifyDataSetChanged();
		}

		@Override
		public void complete(HashMap<String, BLEDevice> list) {
			connectedStatusView.setText(getApplicationContext().getString(
					R.string.connecting_rescan));
			connectedStatusView.setEnabled(true);
			// Connects automatically when the scan ends with exactly one pen; with none or
			// several, the user must pick from the list.
			if (mPenAdapter != null && mPenAdapter.getCount() == 1) {
				mPenWrapper.stopScanDevice();
				BLEDevice item = mPenAdapter.getItem(0);
				connectionPen(item.getAddress());
				penName = item.getName();
				scan_list.setVisibility(View.GONE);
			}
		}
	};
	
	//监听点变化
	private WrapperListeners.OnPointChangeListener onPointChangeListener = new WrapperListeners.OnPointChangeListener() {
		@Override
		public void change(Point point) {
			// While the battery is low, a toast is shown for every point event.
			if (point.battery == BatteryState.LOW) {
				CloudToast.create(getActivityContext(),getString(R.string.disconnected), 2000).show();
			}
			
			// Scene coordinates are scaled to the board's window size, and the indicator and the
			// board get the same values and the same isRoute flag.
			int windowX = point.getSceneX(mDrawingBoard.getWindowWidth());
			int windowY = point.getSceneY(mDrawingBoard.getWindowHeight());
			mPenView.bitmapX = windowX;
			mPenView.bitmapY = windowY;
			mPenView.isRoute=point.isRoute;
			mPenView.invalidate();
			mDrawingBoard.draw(windowX, windowY, point.isRoute);
		}
	};

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Resume and pause start and stop point listening, registering the same listener object
		// each time.
		mPenWrapper.startListenPointChange(onPointChangeListener);
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		mPenWrapper.stopListenPointChange();
	}

	@Override
	public void onPenInitComplete() {
		// The host may call back after the fragment has lost its activity, so the UI is updated
		// only while an activity context exists.
		if (getActivityContext() != null) {
			connectedStatusView.setText(getApplicationContext().getString(
					R.string.connected));
			CloudToast.create(getActivityContext(), getString(R.string.connected), 2000).show();
			connectedPennameView.setVisibility(View.VISIBLE);
			connectedPennameView.setText(penName);
			connectedStatusView.setEnabled(false);

			mStartView.setBackgroundResource(R.drawable.bg_btn_round_secondary_unpressed);
			mStartView.setEnabled(true);
			// Setting the scene here shows the writing area once the pen is ready.
			initSceneType();
		}
	}

	@Override
	public void onServiceFail() {}

	@Override
	public void onConnectFail() {

	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {
		// Only the start button is reset on disconnect; the status label and pen name keep their
		// last text.
		if (getActivityContext() != null) {
			mStartView.setBackgroundResource(R.drawable.bg_btn_round_gray);
			mStartView.setEnabled(false);
		}
	

	}
	/**
	 * Implemented by the host activity: attachWho chooses titles and navigation, the listener is
	 * passed to connectDevice, and the show methods receive this fragment when moving to another
	 * screen.
	 */
	public interface Callback {
		String attachWho();
		WrapperListeners.OnConnectStateListener getOnConnectStateListener();
		void showPaperHomeworkFragment(PenConnectionFragment fragment);
		void showMessageHomeworkFragment(PenConnectionFragment fragment);
		void showPaperHomeworkPreviewFragment(PenConnectionFragment fragment);
		String getPaperTitle();
		PaperHomeworkPreviewFragment.SectionInfo getSectionInfo();
	}
}
