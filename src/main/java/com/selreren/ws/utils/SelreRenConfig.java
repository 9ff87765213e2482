/*
 * Keeps the app's settings in public static fields and mirrors each one in a private
 * SharedPreferences file named "SelreRenConfig". loadConfig must run first: it opens that file,
 * copies every stored value (or its default) into the fields, and builds the Languages list from
 * the embedded JSON. After that, each toggle or setter changes one field in memory and at once
 * writes that single key back with a blocking commit. Other code reads the fields directly, so
 * what they hold is always the last value set or loaded in this process.
 */
package com.selreren.ws.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selreren.ws.bean.LangItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelreRenConfig {
	public static final String DEFAULT_SERVER_URL = "http://server.example";
	public static final String BACKUP_SERVER_URL = "http://backup.example";
	
	/**
	 * The field initializers hold only until loadConfig runs; after it, a missing key falls back
	 * to the default passed to the matching getter.
	 */
	public static String username = "";
	public static String password = "";
	public static String token = "";
	public static String baseUrl = DEFAULT_SERVER_URL;

	private static final String zh_CN = "zh-CHS";
	private static final String en = "en";
	/**
	 * myLang and friendLang hold codes such as those in LANG_JSON, for example "zh-CHS" or "en",
	 * not display labels.
	 */
	public static String myLang = zh_CN;
	public static String friendLang = en;
	/**
	 * Starts false, but loadConfig reads it with a default of true, so it becomes true after
	 * loading unless false was stored.
	 */
	public static boolean rememberUP;
	
	public static boolean tranSend = true;
	/**
	 * Starts true, but loadConfig reads it with a default of false, so with no stored value it is
	 * false after loading.
	 */
	public static boolean transGroupChat = true;
	
	/**
	 * Colors are 32-bit ARGB ints with alpha 0xff. The default textColor 0xff26972c equals
	 * TEXT_COLORS[3].
	 */
	public static final int[] TEXT_COLORS = {0xff222222, 0xff838c96, 0xffcd5a5a, 0xff26972c, 0xff4092cd};
	public static int textColor = 0xff26972c;
	
	/**
	 * A JSON array of objects, each with a "label" and a "code"; the last entry has code "auto".
	 * initLang parses it into Languages in the same order.
	 */
	private static final String LANG_JSON = "[{\"label\":\"中文\",\"code\":\"zh-CHS\"},{\"label\":\"英文\",\"code\":\"en\"},{\"label\":\"日文\",\"code\":\"ja\"},{\"label\":\"韩文\",\"code\":\"ko\"},{\"label\":\"法文\",\"code\":\"fr\"},{\"label\":\"西班牙文\",\"code\":\"es\"},{\"label\":\"葡萄牙文\",\"code\":\"pt\"},{\"label\":\"意大利文\",\"code\":\"it\"},{\"label\":\"俄文\",\"code\":\"ru\"},{\"label\":\"越南文\",\"code\":\"vi\"},{\"label\":\"德文\",\"code\":\"de\"},{\"label\":\"阿拉伯文\",\"code\":\"ar\"},{\"label\":\"印尼文\",\"code\":\"id\"},{\"label\":\"南非荷兰语\",\"code\":\"af\"},{\"label\":\"波斯尼亚语\",\"code\":\"bs\"},{\"label\":\"保加利亚语\",\"code\":\"bg\"},{\"label\":\"粤语\",\"code\":\"yue\"},{\"label\":\"加泰隆语\",\"code\":\"ca\"},{\"label\":\"克罗地亚语\",\"code\":\"hr\"},{\"label\":\"捷克语\",\"code\":\"cs\"},{\"label\":\"丹麦语\",\"code\":\"da\"},{\"label\":\"荷兰语\",\"code\":\"nl\"},{\"label\":\"爱沙尼亚语\",\"code\":\"et\"},{\"label\":\"斐济语\",\"code\":\"fj\"},{\"label\":\"芬兰语\",\"code\":\"fi\"},{\"label\":\"希腊语\",\"code\":\"el\"},{\"label\":\"海地克里奥尔语\",\"code\":\"ht\"},{\"label\":\"希伯来语\",\"code\":\"he\"},{\"label\":\"印地语\",\"code\":\"hi\"},{\"label\":\"白苗语\",\"code\":\"mww\"},{\"label\":\"匈牙利语\",\"code\":\"hu\"},{\"label\":\"斯瓦希里语\",\"code\":\"sw\"},{\"label\":\"克林贡语\",\"code\":\"tlh\"},{\"label\":\"拉脱维亚语\",\"code\":\"lv\"},{\"label\":\"立陶宛语\",\"code\":\"lt\"},{\"label\":\"马来语\",\"code\":\"ms\"},{\"label\":\"马耳他语\",\"code\":\"mt\"},{\"label\":\"挪威语\",\"code\":\"no\"},{\"label\":\"波斯语\",\"code\":\"fa\"},{\"label\":\"波兰语\",\"code\":\"pl\"},{\"label\":\"克雷塔罗奥托米语\",\"code\":\"otq\"},{\"label\":\"罗马尼亚语\",\"code\":\"ro\"},{\"label\":\"塞尔维亚语(西里尔文)\",\"code\":\"sr-Cyrl\"},{\"label\":\"塞尔维亚语(拉丁文)\",\"code\":\"sr-Latn\"},{\"label\":\"斯洛伐克语\",\"code\":\"sk\"},{\"label\":\"斯洛文尼亚语\",\"code\":\"sl\"},{\"label\":\"瑞典语\",\"code\":\"sv\"},{\"label\":\"塔希提语\",\"code\":\"ty\"},{\"label\":\"泰语\",\"code\":\"th\"},{\"label\":\"汤加语\",\"code\":\"to\"},{\"label\":\"土耳其语\",\"code\":\"tr\"},{\"label\":\"乌克兰语\",\"code\":\"uk\"},{\"label\":\"乌尔都语\",\"code\":\"ur\"},{\"label\":\"威尔士语\",\"code\":\"cy\"},{\"label\":\"尤卡坦玛雅语\",\"code\":\"yua\"},{\"label\":\"阿尔巴尼亚语\",\"code\":\"sq\"},{\"label\":\"阿姆哈拉语\",\"code\":\"am\"},{\"label\":\"亚美尼亚语\",\"code\":\"hy\"},{\"label\":\"阿塞拜疆语\",\"code\":\"az\"},{\"label\":\"孟加拉语\",\"code\":\"bn\"},{\"label\":\"巴斯克语\",\"code\":\"eu\"},{\"label\":\"白俄罗斯语\",\"code\":\"be\"},{\"label\":\"宿务语\",\"code\":\"ceb\"},{\"label\":\"科西嘉语\",\"code\":\"co\"},{\"label\":\"世界语\",\"code\":\"eo\"},{\"label\":\"菲律宾语\",\"code\":\"tl\"},{\"label\":\"弗里西语\",\"code\":\"fy\"},{\"label\":\"加利西亚语\",\"code\":\"gl\"},{\"label\":\"格鲁吉亚语\",\"code\":\"ka\"},{\"label\":\"古吉拉特语\",\"code\":\"gu\"},{\"label\":\"豪萨语\",\"code\":\"ha\"},{\"label\":\"夏威夷语\",\"code\":\"haw\"},{\"label\":\"冰岛语\",\"code\":\"is\"},{\"label\":\"伊博语\",\"code\":\"ig\"},{\"label\":\"爱尔兰语\",\"code\":\"ga\"},{\"label\":\"爪哇语\",\"code\":\"jw\"},{\"label\":\"卡纳达语\",\"code\":\"kn\"},{\"label\":\"哈萨克语\",\"code\":\"kk\"},{\"label\":\"高棉语\",\"code\":\"km\"},{\"label\":\"库尔德语\",\"code\":\"ku\"},{\"label\":\"柯尔克孜语\",\"code\":\"ky\"},{\"label\":\"老挝语\",\"code\":\"lo\"},{\"label\":\"拉丁语\",\"code\":\"la\"},{\"label\":\"卢森堡语\",\"code\":\"lb\"},{\"label\":\"马其顿语\",\"code\":\"mk\"},{\"label\":\"马尔加什语\",\"code\":\"mg\"},{\"label\":\"马拉雅拉姆语\",\"code\":\"ml\"},{\"label\":\"毛利语\",\"code\":\"mi\"},{\"label\":\"马拉地语\",\"code\":\"mr\"},{\"label\":\"蒙古语\",\"code\":\"mn\"},{\"label\":\"缅甸语\",\"code\":\"my\"},{\"label\":\"尼泊尔语\",\"code\":\"ne\"},{\"label\":\"齐切瓦语\",\"code\":\"ny\"},{\"label\":\"普什图语\",\"code\":\"ps\"},{\"label\":\"旁遮普语\",\"code\":\"pa\"},{\"label\":\"萨摩亚语\",\"code\":\"sm\"},{\"label\":\"苏格兰盖尔语\",\"code\":\"gd\"},{\"label\":\"塞索托语\",\"code\":\"st\"},{\"label\":\"修纳语\",\"code\":\"sn\"},{\"label\":\"信德语\",\"code\":\"sd\"},{\"label\":\"僧伽罗语\",\"code\":\"si\"},{\"label\":\"索马里语\",\"code\":\"so\"},{\"label\":\"巽他语\",\"code\":\"su\"},{\"label\":\"塔吉克语\",\"code\":\"tg\"},{\"label\":\"泰米尔语\",\"code\":\"ta\"},{\"label\":\"泰卢固语\",\"code\":\"te\"},{\"label\":\"乌兹别克语\",\"code\":\"uz\"},{\"label\":\"南非科萨语\",\"code\":\"xh\"},{\"label\":\"意第绪语\",\"code\":\"yi\"},{\"label\":\"约鲁巴语\",\"code\":\"yo\"},{\"label\":\"南非祖鲁语\",\"code\":\"zu\"},{\"label\":\"自动识别\",\"code\":\"auto\"}]";
	/**
	 * Empty until initLang succeeds; each loadConfig call replaces it with a fresh list, so
	 * repeated loads do not add duplicates.
	 */
	public static List<LangItem> Languages = new ArrayList<LangItem>();
	
	public static boolean onWork = false;
	
	/**
	 * Set once when the class is initialized and never stored, so it changes on every process
	 * start; a class initialized at millisecond 12345 gets "A12345".
	 */
	public static final String uuid ="A"+System.currentTimeMillis();
	
	public static boolean supportMultiApp=false;
	
	public static long multiwindowsEndtime=0;
	
	public static String hostPackageName="com.whatsapp";
	
	/**
	 * Null until loadConfig runs. Every toggle and setter dereferences it, so calling one before
	 * loadConfig throws a NullPointerException.
	 */
	static SharedPreferences preferences;
	/**
	 * Reading every key on each call means a second call discards in-memory changes that were not
	 * saved, though every setter here does save. Multiple calls are safe for Languages, which
	 * initLang rebuilds.
	 */
	public static void loadConfig(Context context){
		preferences = context.getSharedPreferences("SelreRenConfig", Context.MODE_PRIVATE);
		transGroupChat = preferences.getBoolean("transGroupChat", false);
		tranSend = preferences.getBoolean("tranSend", true);
		myLang = preferences.getString("myLang", zh_CN);
		friendLang = preferences.getString("friendLang", en);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		token = preferences.getString("token", "");
		baseUrl = preferences.getString("baseUrl", DEFAULT_SERVER_URL);
		
		rememberUP = preferences.getBoolean("rememberUP", true);
		textColor = preferences.getInt("textColor", 0xff26972c);
		
		onWork = preferences.getBoolean("onWork", false);
		supportMultiApp=preferences.getBoolean("supportMultiApp", false);
		multiwindowsEndtime=preferences.getLong("multiwindowsEndtime", 0);
		hostPackageName=preferences.getString("hostPackageName", "com.whatsapp");
		// Runs last, so a JSON failure leaves all the preference values above already loaded.
		initLang();
	}
	/**
	 * Flips the in-memory value first, so the value written is the new one; each toggle call
	 * reverses the previous one.
	 */
	public static void toggleTransGroupChat(){
		transGroupChat = !transGroupChat;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("transGroupChat", transGroupChat);
		// commit() writes to disk synchronously before returning; its success result is not
		// checked here.
		editor.commit();
	}
	public static void toggleTransSend(){
		tranSend = !tranSend;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("tranSend", tranSend);
		editor.commit();
	}
	/**
	 * onWork is persisted, so the running state survives a restart and is restored by loadConfig.
	 */
	public static void toggleAsRunning(){
		onWork= !onWork;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("onWork", onWork);
		editor.commit();
	}
	/**
	 * The parameter shadows the field, hence the class-qualified assignment; the stored value is
	 * read back from the field after it is set.
	 */
	public static void setMyLang(String myLang) {
		SelreRenConfig.myLang = myLang;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("myLang", SelreRenConfig.myLang);
		editor.commit();
	}
	public static void setFriendLang(String friendLang) {
		SelreRenConfig.friendLang = friendLang;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("friendLang", SelreRenConfig.friendLang);
		editor.commit();
	}
	/**
	 * Only records the flag; the username and password setters below save their values whatever
	 * this flag holds.
	 */
	public static void setRememberUP(boolean rememberUP) {
		SelreRenConfig.rememberUP = rememberUP;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("rememberUP", rememberUP);
		editor.commit();
	}
	public static void setUsername(String username) {
		SelreRenConfig.username = username;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("username", username);
		editor.commit();
	}
	/**
	 * The value is written to preferences exactly as given, with no transformation.
	 */
	public static void setPassword(String password) {
		SelreRenConfig.password = password;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("password", password);
		editor.commit();
	}
	public static void setToken(String token) {
		SelreRenConfig.token = token;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("token", token);
		editor.commit();
	}
	/**
	 * Replaces the server address used from now on; passing BACKUP_SERVER_URL switches to that
	 * constant, and loadConfig later returns to DEFAULT_SERVER_URL only when no baseUrl key is
	 * stored.
	 */
	public static void setBaseUrl(String baseUrl) {
		SelreRenConfig.baseUrl = baseUrl;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("baseUrl", baseUrl);
		editor.commit();
	}
	public static void setTextColor(int textColor){
		SelreRenConfig.textColor = textColor;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("textColor", textColor);
		editor.commit();
	}
	public static void setSupportMultiApp(boolean supportMultiApp){
		SelreRenConfig.supportMultiApp=supportMultiApp;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("supportMultiApp", supportMultiApp);
		editor.commit();
	}
	
	/**
	 * Takes a long and stores it with putLong, so the full 64-bit value round-trips through
	 * loadConfig.
	 */
	public static void setMultiWindowsEndTime(long multiwindowsEndtime){
		SelreRenConfig.multiwindowsEndtime=multiwindowsEndtime;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("multiwindowsEndtime", multiwindowsEndtime);
		editor.commit();
	}
	public static void setHostPackageName(String hostPackageName){
		SelreRenConfig.hostPackageName=hostPackageName;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("hostPackageName", SelreRenConfig.hostPackageName);
		editor.commit();
	}
	/**
	 * Parses LANG_JSON and rebuilds Languages with one LangItem per array element, keeping the
	 * array order.
	 */
	private static void initLang(){
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(LANG_JSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing failed, jsonArray is still null and Languages keeps whatever list it already
		// held, which is empty on the first load.
		if(jsonArray == null) return;
		// Sizing the list to the array length avoids regrowth while the loop fills it.
		Languages = new ArrayList<LangItem>(jsonArray.length());
		for(int i=0; i< jsonArray.length(); i++){
			// optJSONObject returns null instead of throwing when an element is not an object;
			// every element in LANG_JSON is an object.
			JSONObject json = jsonArray.optJSONObject(i);
			LangItem item = new LangItem(json);
			Languages.add(item);
		}
	}
}
