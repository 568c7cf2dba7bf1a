package com.gardevia.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class BaseGardevia {
	private final Handler workerHandler;
	private Handler updateHandler;
	private static volatile boolean crashHandlerInstalled = false;
	private static volatile boolean crashReported = false;
	private static BaseGardevia instance = new Gardevia();
	
	BaseGardevia() {
		if (AppConfig.isMainThread()){
			System.out.println("it's main thread!");
			HandlerThread workerThread = new HandlerThread("Gardevia #1", Process.THREAD_PRIORITY_BACKGROUND);
			workerThread.start();
			workerHandler = new Handler(workerThread.getLooper());
			HandlerThread updateThread = new HandlerThread("Gardevia #2", Process.THREAD_PRIORITY_BACKGROUND);
			updateThread.start();
			updateHandler = new Handler(updateThread.getLooper());
		}
		else{
			System.out.println("it's not main thread!");
			workerHandler = null;			
			updateHandler = null;
		}
	}

	static BaseGardevia getInstance() {
		return instance;
	}

	protected static void postEvent(int priority, String id, String label, long duration, boolean isDuration, boolean postImmediately) {
		postEventAt(priority, id, label, duration, isDuration, postImmediately, System.currentTimeMillis());
	}

	protected static void postEventAt(int priority, String id, String label, long duration, boolean isDuration, boolean postImmediately, long postTime) {
		try{
			EventTask task = new EventTask(priority, id, label, duration, isDuration, postImmediately, postTime);
			if(instance.workerHandler == null)
				return;
			instance.workerHandler.post(task);
		}
		catch(Exception e){
			AppInfo.log(e);
		}
	}

	protected static void postFlush(int eventExportMode, boolean postImmediately) {
		try{
			EventTask task = new EventTask(eventExportMode, postImmediately);			
			if(instance.workerHandler == null)
				return;
			instance.workerHandler.post(task);
		}
		catch(Exception e){
			AppInfo.log(e);
		}
	}
	
	public static void init(Context context) {
		AppConfig.setContext(context);
		LocationTracker.start();
	}
	
	public static void initWithCustomData256(Context context, String customData) {
		AppConfig.setContext(context);
		AppConfig.setCustomData(customData);
	}
	
	public static void startWithAppKey(String appKey) {
		startWithAppKey(appKey, null);
	}
	
	public static void startWithAppKey(String appKey, String channel) {
		AppConfig.setAppKey(appKey);
		AppConfig.setChannel(channel);
		if(AppConfig.checkAppKey(AppConfig.getContext()) == 0){
			postFlush(0, false);
		}
	}

	public static void forcePost() {
		postFlush(0, true);
	}

	/**
	 * Call this method inside the <code>onCreate()</code> method of each Activity.
	 */
	public static void onCreate(Context context) {
		postEvent(0, "C", context.getClass().getName(), 1L, false, false);
	}

	/**
	 * Call this method inside the <code>onDestroy()</code> method of each Activity.
	 */
	public static void onDestroy(Context context) {
		postEvent(0, "D", context.getClass().getName(), 1L, false, false);
	}
	
	/**
	 * 显示页面
	 * @param page - 页面名称
	 */
	public static void onPageViewBegin(String page) {
		long now = System.currentTimeMillis();
		SessionTracker.setCurrentTime(now);
		postEventAt(0, "R", page, 1L, false, false, now);
		AppInfo.log("onPageViewBegin");
	}

	/**
	 * 隐藏页面
	 * 一般在退出页面或者按Home时调用。
	 * @param page - 页面名称
	 */
	public static void onPageViewEnd(String page) {
		long now = System.currentTimeMillis();
		SessionTracker.setLastPause(now);
		postEventAt(0, "P", page, 1L, false, false, now);
		AppInfo.log("onPageViewEnd");
	}
	
	/**
	 * Start session for time tracking, call this method inside the <code>onResume()</code> of top Activity.
	 */
	public static void onResume(Context context) {
		long now = System.currentTimeMillis();
		SessionTracker.setCurrentTime(now);

		postEventAt(0, "R", context.getClass().getName(), 1L, false, false, now);
		AppInfo.log("onResume");
	}


	/**
	 * Stop session for time tracking, call this method inside the <code>onPause()</code> of top Activity.
	 */
	public static void onPause(Context context) {
		long now = System.currentTimeMillis();
		SessionTracker.setLastPause(now);
		
		postEventAt(0, "P", context.getClass().getName(), 1L, false, false, now);
		AppInfo.log("onPause");
	}

	

	abstract String getSdkChannel();

	private static void appendCauseTrace(StringBuilder sb, StackTraceElement[] parentTrace, Throwable t, int depth) {
		StackTraceElement[] trace = t.getStackTrace();
		int m = trace.length - 1;
		int n = parentTrace.length - 1;
		while (m >= 0 && n >=0 && trace[m].equals(parentTrace[n])) {
			m--; n--;
		}

		int lastFrame = (m > 5) ? 5 : m; 
		sb.append("Caused by : " + t + "\n");

		for(int i = 0; i <= lastFrame; i++) {
			sb.append("\t" + trace[i] + "\n");
		}

		if(depth >= 3) {
			return;
		}

		Throwable cause = t.getCause();
		if(cause == null){
			return;
		}

		appendCauseTrace(sb, trace, cause, ++depth);
	}
	
	/**
	 * Enable log feature, call this method before anything
	 */
	public static void onCrashLog() {
		if(crashHandlerInstalled) {
			return;
		}
		crashHandlerInstalled = true;
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler() {
			 @Override
			 public final void uncaughtException(final Thread t, final Throwable e) {
				 if(crashReported) {
					 return;
				 }
				 crashReported  = true;
	             e.printStackTrace();
	             StringBuilder sb = new StringBuilder();
	             sb.append("FATAL EXCEPTION:" + t.getName() + "\n");
	             sb.append(e.toString() + "\n");
	             StackTraceElement[] elements = e.getStackTrace();
	             int length = elements.length;
	             int maxcount = (length > 10) ? 10 : length;
	           
	             for (int i = 0; i < maxcount; i++) {
	                 sb.append("\t" + elements[i] + "\n");
	             }
	             
	             Throwable cause = e.getCause();
	             if(cause != null) {
	            	 appendCauseTrace(sb, elements, cause, 1);
	             }
	             
	             String msg = sb.toString();
	             if(msg != null && msg.length() > 0) {
	            	 // Stored on this thread: the previous handler usually ends the process.
	            	 new EventTask(1, "E", msg, 1L, false, false, System.currentTimeMillis()).run();
	             }

	             if(previousHandler != null) {
	            	 previousHandler.uncaughtException(t, e);
	             }
	        }
	    });
	}
	
	/**
	 * Report a user-defined custom log.
	 * @param log - custom log
	 */
	public static void onCustomLog(String log) {
		postEvent(1, "C", log, 1L, false, false);	
	}
	
	/**
	 * Trace a custom event (event is traced count by 1).
	 *
	 * @param eventID - Events identifier.
	 */
	public static void onEvent(String eventID) {
		onEvent(eventID, "", 1L, false);
	}

	/**
	 * Trace a custom event (event is traced count by 1).
	 * 
	 * @param eventID - Events identifier.
	 *            
	 * @param savetodatabase - whether to handle the event immediately
	 */
	public static void onEvent(String eventID, boolean savetodatabase) {
		onEvent(eventID, "", 1L, savetodatabase);
	}

	/**
	 * Trace a custom event (event is traced count by user-defined number).
	 * 
	 * @param eventID - Events identifier.
	 *          
	 * @param counter
	 *            number of event increase
	 */

	public static void onEvent(String eventID, long counter) {
		onEvent(eventID, "", counter, false);
	}

	/**
	 * Trace a custom event (event is traced count by user-defined number).
	 *
	 * @param eventID - Events identifier.
	 * @param counter - number of event increase
	 * @param savetodatabase - whether to handle the event immediately
	 */
	public static void onEvent(String eventID, long counter, boolean savetodatabase) {
		onEvent(eventID, "", counter, savetodatabase);		
	}

	/**
	 * Trace a custom event with a label (event is traced count by 1)(label uses String format).
	 * 
	 * @param eventID - Events identifier.
	 * @param label - event label
	 */
	public static void onEvent(String eventID, String label) {
		onEvent(eventID, label, 1L, false);
	}

	/**
	 * Trace a custom event with a label (event is traced count by 1)(label uses String format).
	 * 
	 * @param eventID - Events identifier.		
	 *            
	 * @param label - event label,
	 *            
	 * @param savetodatabase -
	 *            whether to handle the event immediately
	 */
	public static void onEvent(String eventID, String label, boolean savetodatabase) {
		onEvent(eventID, label, 1L, savetodatabase);
	}

	/**
	 * Trace a custom event with a number (event is traced count by user-defined number) and label(label uses String format).
	 * 
	 * @param eventID - Events identifier.
	 * @param label - event label
	 * @param counter - number of event increase
	 */
	public static void onEvent(String eventID, String label, long counter) {
		onEvent(eventID, label, counter, false);
	}

	/**
	 * Trace a custom event with a number (event is traced count by user-defined number) and label(label uses String format)..
	 *
	 * @param eventID - Events identifier.
	 * @param label - event label,
	 * @param counter - number of event increase
	 * @param savetodatabase - whether to handle the event immediately
	 *
	 */
	public static void onEvent(String eventID, String label, long counter, boolean savetodatabase) {
		postEvent(9, eventID, label, counter, false, savetodatabase);
	}

	/**
	 * Trace custom events with parameters (event is traced count by 1).
	 * 
	 * @param eventID - Events identifier.
	 * @param params - HashMap which contains parameters and parameter values
	 * 
	 */
	public static void onEvent(String eventID, Map params) {
		onEvent(eventID, params, 1L, false);
	}

	/**
	 * Trace custom events with parameters (event is traced count by 1).
	 * 
	 * @param eventID - Events identifier.
	 * @param params - HashMap which contains parameters and parameter values	   
	 *            
	 * @param savetodatabase - whether to handle the event immediately
	 */
	public static void onEvent(String eventID, Map params, boolean savetodatabase) {
		onEvent(eventID, params, 1L, savetodatabase);
	}

	/**
	 * Trace custom events with parameters (event is traced count by user-defined number).
	 * 
	 * @param eventID - Events identifier.
	 * @param params - HashMap which contains parameters and parameter values	   
	 * @param counter - number of event increase
	 */
	public static void onEvent(String eventID, Map params, long counter) {
		onEvent(eventID, params, counter, false);
	}
	
	/**
	 * Trace custom events with parameters (event is traced count by user-defined number).
	 *
	 *            
	 * @param eventID - Events identifier.
	 * @param params - HashMap which contains parameters and parameter values
	 * @param counter - number of event increase
	 * @param savetodatabase - whether to handle the event immediately
	 */
	public static void onEvent(String eventID, Map params, long counter, boolean savetodatabase) {
		StringBuilder param = new StringBuilder();
		
		// keys and values are joined with \u0001 separators
		for(Iterator itr = params.entrySet().iterator(); itr.hasNext();){
			Map.Entry e = (Map.Entry)itr.next();
			String key = String.valueOf(e.getKey());
			String value = String.valueOf(e.getValue());
			param.append(key).append('\001').append(value);
			param.append('\001');
		}		
		postEvent(9, eventID, param.toString(), counter, false, savetodatabase);
	}
	
	/**
	 * Trace a duration event
	 *
	 * @param eventID -  Events identifier.
	 * @param duration
	 *            -
	 *            duration time 
	 */

	public static void onEventDuration(String eventID, long duration) {
		onEventDuration(eventID, "", duration, false);
	}

	/**
	 * Trace a duration event
	 * 
	 * @param eventID - Duration event identifier.
	 * @param duration - duration time			
	 * @param savetodatabase - whether to handle the event immediately
	 * 
	 */
	public static void onEventDuration(String eventID, long duration, boolean savetodatabase) {
		onEventDuration(eventID, "", duration, savetodatabase);		
	}	

	/**
	 * Trace a duration event
	 * 
	 * @param eventID - Duration event identifier.
	 * @param label - duration event label (uses String format)			
	 * @param duration - duration time
	 */
	public static void onEventDuration(String eventID, String label,long duration) {
		onEventDuration(eventID, label, duration, false);
	}

	/**
	 * Trace a duration event
	 * 
	 * @param eventID - duration event identifier.
	 * @param label - duration event label (uses String format)
	 * @param duration - duration time
	 * @param savetodatabase - whether to handle the event immediately.
	 */
	public static void onEventDuration(String eventID, String label, long duration, boolean savetodatabase) {
		postEvent(9, eventID, label, duration, true, savetodatabase);
	}

	/**
	 * Trace a duration event
	 * 
	 * @param eventID -  Duration event identifier.
	 * @param params - HashMap which contains parameters and parameter values			
	 * @param duration - duration time
	 */
	public static void onEventDuration(String eventID, Map params, long duration) {
		onEventDuration(eventID, params, duration, false);
	}
	
	/**
	 * Trace a duration event
	 * @param eventID -  Duration event identifier.
	 * @param params - HashMap which contains parameters and parameter values			
	 * @param duration - duration time
	 * @param savetodatabase - whether to handle the event immediately.
	 */
	public static void onEventDuration(String eventID, Map params, long duration, boolean savetodatabase) {
		StringBuilder param = new StringBuilder();
		for(Iterator itr = params.entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry e = (Map.Entry)itr.next();
			String key = String.valueOf(e.getKey());
			String value = String.valueOf(e.getValue());
			param.append(key).append('\001').append(value);
			param.append('\001');
		}		
		postEvent(9, eventID, param.toString(), duration, true, savetodatabase);			
	}
	

	/**
	 * 设置用户事件信息
	 * @param name
	 * @param value
	 */
	public static void setEventGroup(String name, String value) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(name, value);
		setEventGroup(m);
	}

	/**
	 * 设置多个用户事件信息
	 * @param m
	 */
	public static void setEventGroup(Map m) {
		onEvent("^ug", m, 1L, true);
	}

	/**
	 * Only send logs when device wifi is connected
	 */
	public static void setUpdateOnlyWifi(boolean isOnlyWifi) {
		Context context  = AppConfig.getContext();
		int permission = context.getPackageManager().checkPermission(
				"android.permission.ACCESS_NETWORK_STATE",
				context.getPackageName());
		if ((PackageManager.PERMISSION_GRANTED == permission)) {
			AppConfig.setUpdateOnlyWifi(isOnlyWifi);
		} else {
			Log.w("GARDEVIA", "Application does not have permission ACCESS_NETWORK_STATE.");
		}
	}
	
	public static void setUpdateUseCache(boolean useCache) {
		AppConfig.setUseCache(useCache);
	}
	
	public static boolean isUpdating() {
		return AppConfig.isUpdating();
	}

	/**
	 * Update online parameters, at most once an hour
	 */
	public static void updateOnlineConfig() {
		if(instance.updateHandler != null) {
			Context context = AppConfig.getContext();
			try{
				long now = System.currentTimeMillis();
				long last = AppConfig.getLastUpdateTime(context);
				if(now - last <= 60 * 60 * 1000) {
					return;
				}
				
				instance.updateHandler.post(new UpdateTask());
				AppConfig.setLastUpdateTime(context, now);
			}
			catch(Exception e){
				AppInfo.log(e);
			}
		}		
		else {
			AppInfo.log("API:updateOnlineConfig() 不支持后台进程。");
		}
	}

	public static String getConfigParams(String key, String defaultValue) {
		Context context  = AppConfig.getContext();
		String val = AppConfig.getConfigParams(context, key);
		if (val != null) {
			return val;
		}
		return defaultValue;
	}

	public static void setDebugMode(boolean debugMode) {
		Constants.debugMode = debugMode;
	}

	public static void setSessionContinueMillis(long interval) {
		SessionTracker.setInterval(interval);
	}

	/**
	 * Location reporting is not supported; this call has no effect.
	 * @param report  whether to report user's location.
	 */
	public static void setReportLocation(boolean report) {
	}

	public static String getDeviceID() {
		try{
			return DeviceInfo.getUniqueId(AppConfig.getContext());
		}
		catch(Exception e){
			return "";
		}
	}
	
	public static void setEventExtinfoFlag(int flag) {
		AppConfig.setEventExtinfoFlag(flag);
	}
	
	public static int getEventExtinfoFlag() {
		return AppConfig.getEventExtinfoFlag();
	}


	public static class Export {
		public static  String getDeviceID() {
			return BaseGardevia.getDeviceID();
		}
		public static  String getAppKey() {
			return AppConfig.getAppKey(AppConfig.getContext());
		}
		
		public static  String getChannel() {
			return AppConfig.getChannel(AppConfig.getContext());		
		}

		public static  int getAppVersionCode() {
			return DeviceInfo.getVersionCode(AppConfig.getContext());
		}

		public static  String getAppVersionName() {
			return DeviceInfo.getVersionName(AppConfig.getContext());
		}

		public static  String getAppDisplayName() {
			return DeviceInfo.getAppName(AppConfig.getContext());
		}

		public static  String getIMEI() {
			return DeviceInfo.getDeviceId(AppConfig.getContext());
		}

		public static  String getIMSI() {
			return DeviceInfo.getSubscriberId(AppConfig.getContext());
		}

		public static  String[] getCarriers() {
			return DeviceInfo.getNetworkOperators(AppConfig.getContext());
		}

		public static  String getCarrier() {
			return DeviceInfo.getNetworkOperators(AppConfig.getContext())[1];
		}

		public static  String getMacAddress() {
			return DeviceInfo.getMacAddress(AppConfig.getContext());
		}

		public static  String getAndroidID() {
			return DeviceInfo.getAndroidId(AppConfig.getContext());
		}

		public static  String getNetworkType() {
			return DeviceInfo.getNetworkType(AppConfig.getContext());
		}

		public static  Location getLocation() {
			return AppConfig.getLocation();
		}
		
		public static  String getDisplayMetrics() {
			try
			{
				Display display = DeviceInfo.getDefaultDisplay(AppConfig.getContext());
				if(display == null)
				{
					return null;
				}
				DisplayMetrics dm = DeviceInfo.getDisplayMetrics(display);				
				return new StringBuilder().append(dm.heightPixels).append("x").append(dm.widthPixels).toString();
			}
			catch(Exception e)
			{
				return null;
			}
		}

		public static  String getKernelVersion() {
			return DeviceInfo.getKernelVersion();
		}
		
		public static  boolean hasRootPermission() {
			return DeviceInfo.isRooted();
		}

		public static  String getDeviceBrand() {
			return Build.BRAND;
		}

		public static  String getDeviceModel() {
			return Build.MODEL;
		}

		public static  int getCpuCores() {
			return DeviceInfo.getCpuCount();
		}

		public static  long getMemorySize() {
			return DeviceInfo.getMemTotal();
		}

		public static  String getFirmwareVersion() {
			return Build.VERSION.RELEASE;
		}
	}
}
