package com.gardevia.android;

import android.content.Context;

import java.util.HashMap;

/**
* @category APP数据信息收集
*/
public class Gardevia extends BaseGardevia {
	/**
	 * Timestamp of the last onResume; onPause replays it as the "R" time when no page was tracked,
	 * then resets it to 0.
	 */
	private static long resumeTime = 0;
	/**
	 * Page opened by the last onPV; empty means no open page, and null is stored as "".
	 */
	private static String lastPage = "";
	
	public enum Gender{
		
		/**正常值：未知*/
		UNKNOWN(0),
		
		/**正常值：男*/
		MALE(1),
		
		/**正常值：女*/
		FEMALE(2);
		
		private final int value;
		
		Gender(int value){
			this.value = value;
		}
		
		public final int index() {
			return value;
		}
	}

	/**
	 * 用户注册事件
	 * 
	 * @param id
	 * 			- 用户的账号，String类型
	 */
	public static void onRegistration(String id) {
		onEvent("Registration", id, 1L, true);
	}
	
	/**
	 * 用户注册事件
	 * 
	 * @param id
	 * 			- 用户的账号，String类型
	 * @param gender
	 * 			- 用户的性别，Gender类型
	 * @param age
	 * 			- 用户的年龄，int类型
	 */
	public static void onRegistration(String id, Gender gender, int age) {	
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ID", id);
		
		// null or UNKNOWN adds no "g" key, so only MALE and FEMALE reach the server, as "M" or "F".
		if(gender != null && gender != Gender.UNKNOWN ){
			m.put("g", gender == Gender.MALE ? "M":"F");
		}
		
		// A negative age leaves out the "a" key; zero is still sent.
		if(age >= 0){
			m.put("a", Integer.toString(age));
		}
		
		onEvent("Registration", m, 1L, true);
	}
	
	/**
	 * 用户登录事件
	 * 
	 * @param id
	 * 			- 用户的账号，String类型
	 */
	public static void onLogin(String id) {
		onEvent("Login", id, 1L, true);
	}
	
	/**
	 * 用户登录事件
	 * 
	 * @param id
	 * 			- 用户的账号，String类型
	 * @param type
	 * 			- 用户的类型，String类型
	 */
	public static void onLogin(String id,String type) {	
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ID", id);
		m.put("t", type);
		onEvent("Login", m, 1L, true);
	}
	
	/**
	 * 用户登出事件
	 * 
	 * @param id
	 * 			- 用户的账号，String类型
	 */
	public static void onLogout(String id) {
		onEvent("Logout", id, 1L, true);
	}
	
	/**
	 * 用户订单事件
	 * 
	 * @param userId
	 * 			- 用户的账号，String类型
	 * @param orderId
	 * 			- 订单号，String类型
	 * @param income
	 * 			- 订单金额，double类型
	 */
	public static void onOrder(String userId, String orderId, double income) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ID", orderId);
		m.put("a", Double.toString(income));
		m.put("u", userId);
		onEvent("Order", m, 1L, true);
	}
	
	@Override
	final String getSdkChannel() {
		return Constants.SDK_CHANNEL;
	}

	
	/**
	 * 记录页面恢复时间
	 * @param context - activity
	 */
	public static void onResume(Context context) {
		long now = System.currentTimeMillis();
		SessionTracker.setCurrentTime(now);
		resumeTime = now;
		// Unlike the base onResume, no "R" event is posted here; it is sent on pause, or by onPV.
		postFlush(0, false);
		AppInfo.log("onResume");
	}
	
	public static void onPV(Context context, String page) {
		long now = System.currentTimeMillis();
		
		// Closes the previous page with a "P" at the same time as the new "R", so views never
		// overlap.
		if(lastPage != null && lastPage.length() > 0)
		{
			postEventAt(0, "P", lastPage, 1L, false, false, now);
		}
	
		postEventAt(0, "R", page, 1L, false, false, now);
		lastPage = page == null ? "" : page;
	}

	/**
	 * 隐藏页面
	 * 一般在退出页面或者按Home时调用。
	 * @param context - activity
	 */
	public static void onPause(Context context) {
		
		long now = System.currentTimeMillis();
		SessionTracker.setLastPause(now);
		
		// With a tracked page only its "P" is posted; otherwise the activity's "R" and "P" go out
		// as a pair stamped resumeTime and now.
		if(lastPage != null && lastPage.length() > 0) {
			postEvent(0, "P", lastPage, 1L, false, false);
		}
		else {
			postEventAt(0, "R", context.getClass().getName(), 1L, false, false, resumeTime);
			postEventAt(0, "P", context.getClass().getName(), 1L, false, false, now);
		} 
		lastPage = "";
		resumeTime = 0;
		AppInfo.log("onPause");
	}

}
