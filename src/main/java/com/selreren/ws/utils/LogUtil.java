/*
 * Static logging helpers. The one- and two-argument i/d/e/v methods forward to android.util.Log
 * only while isDebug is true. The ToFile methods ignore that flag and append timestamped lines to
 * log.txt under external storage. Output to the file goes through a writer, a date format and a
 * builder that writeLog creates on its first call, and both file methods are synchronized on the
 * class. printEventInfo maps an event type back to a constant name by reflection, and printNode
 * prints a node tree to standard output.
 */
package com.selreren.ws.utils;

import android.accessibilityservice.AccessibilityService;
import android.os.Environment;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

	/**
	 * This flag gates the eight Logcat wrappers below; the file methods and printNode's System.out
	 * output do not check it.
	 */
	public static boolean isDebug = true;

	/**
	 * Used by the one-argument overloads; the two-argument overloads take the caller's tag
	 * instead.
	 */
	private static final String TAG = "SelreRen-WS";

	private LogUtil() {
		// Throwing here stops even a reflective call from producing an instance.
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static void i(String msg) {
		if (isDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (isDebug) {
			Log.e(TAG, msg);
		}
	}

	public static void v(String msg) {
		if (isDebug) {
			Log.v(TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug) {
			Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}

	/**
	 * The level codes map to prefixes in writeLog: 2 gives [info], 3 gives [warn] and 4 gives
	 * [error].
	 */
	public static void iToFile(String msg) {
		writeLog(2, msg);
	}

	public static void wToFile(String msg) {
		writeLog(3, msg);
	}

	public static void eToFile(String msg) {
		writeLog(4, msg);
	}

	// ------------------------write to file ----------------------

	private static PrintWriter logWriter;
	/**
	 * This field and sb are created together with the writer, reused across calls, and used only
	 * inside synchronized writeLog.
	 */
	private static SimpleDateFormat sdf;
	private static StringBuilder sb;

	synchronized private static void createLogFileWriter() {
		try {
			File dir = Environment.getExternalStorageDirectory();
			File root = new File(dir, "FanYiCat");
			if (!root.exists()) {
				root.mkdirs();
			}
			File file = new File(root, "log.txt");
			// A file over 1 MiB (1,048,576 bytes) is deleted so the log restarts empty. For a
			// missing file, length() is 0, so a first run skips the delete.
			if (file.length() > 1 * 1024 * 1024) {
				file.delete();
			}
			// A fresh File object checks existence again after the possible delete.
			file = new File(root, "log.txt");
			if (!file.exists()) {
				file.createNewFile();

			}
			// Append mode keeps lines from earlier runs.
			FileWriter fw = new FileWriter(file, true); // true,
														// 附加新写入的内容到原有的尾部
			BufferedWriter bWriter = new BufferedWriter(fw);
			logWriter = new PrintWriter(bWriter);
		} catch (Exception e) {
			// On any failure logWriter stays null, so writeLog writes nothing.
			e.printStackTrace();
		}
	}

	synchronized private static void writeLog(int type, String msg) {
		// If creating the writer failed, it stays null, so every later call retries creation and
		// rebuilds sdf and sb.
		if (logWriter == null) {
			createLogFileWriter();
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sb = new StringBuilder();
		}
		if (logWriter == null) {
			return;
		}
		// The builder is shared, so it is cleared before each line.
		sb.delete(0, sb.length());
		Date date = new Date();
		sb.append(sdf.format(date));

		// A type outside 1–4 adds no prefix, so the message follows the timestamp directly. For
		// example, type 4 with "boom" gives "<timestamp> [error]: boom".
		if (type == 1) {
			sb.append(" [debug]: ");
		} else if (type == 2) {
			sb.append(" [info]: ");
		} else if (type == 3) {
			sb.append(" [warn]: ");
		} else if (type == 4) {
			sb.append(" [error]: ");
		}
		sb.append(msg);

		logWriter.println(sb.toString());
		// Each line is flushed at once, so it reaches the file even if the process dies before a
		// later write.
		logWriter.flush();
	}

	public static void printEventInfo(AccessibilityEvent accessibilityEvent, AccessibilityService accessibilityService) {
		// This is null when there is no active window; the method then returns without logging.
		AccessibilityNodeInfo accessibilityNodeInfo = accessibilityService.getRootInActiveWindow();
		if (accessibilityNodeInfo == null) {
			return;
		}
		String packageName = accessibilityNodeInfo.getPackageName().toString();
		if ("com.instagram.android".equals(packageName)) {
			Class<AccessibilityEvent> clazz = AccessibilityEvent.class;
			// Only int-typed declared fields are tried. field.get(null) works for static
			// constants; other fields throw and are skipped by the catch. The first field whose
			// value equals the event type is logged, and then the labelled break ends the scan.
			java.lang.reflect.Field[] fields = clazz.getDeclaredFields();
			first: for (java.lang.reflect.Field field : fields) {
				if (!"int".equals(field.getType().toString())) {
					continue;
				}
				try {
					int eventInt = (Integer) field.get(null);
					if (accessibilityEvent.getEventType() == eventInt) {
						String eventName = field.getName();
						i(String.format("AccessibilityEvent Type:0x%08x--%s--%s", eventInt, eventName, packageName));
						i(accessibilityEvent.getPackageName().toString());
						String className=accessibilityEvent.getClassName().toString();
						// The full node tree is dumped only when the event's class name ends with
						// "ModalActivity".
						if(className.endsWith("ModalActivity")){
							printNode(accessibilityNodeInfo, 0);
						}
						i(className);
						i(String.format("AccessibilityEvent Type:-----------------"));
						break first;
					}
				} catch (Exception e) {
					continue;
				}
			}
		}

		// Recycles the root node obtained above once the package check and any logging are done.
		accessibilityNodeInfo.recycle();
	}

	/**
	 * Prints a depth-first preorder with one dash per level. For example, a grandchild of the root
	 * is printed with "--" before "clsName:".
	 */
	public static void printNode(AccessibilityNodeInfo accessibilityNodeInfo, int level) {
		if (accessibilityNodeInfo == null) {
			return;
		}
		String clsName = accessibilityNodeInfo.getClassName().toString();
		String id = accessibilityNodeInfo.getViewIdResourceName();
		for (int i = 0; i < level; i++) {
			System.out.print("-");
		}
		System.out.println("clsName:" + clsName + "  id:" + id);
		for (int i = 0; i < accessibilityNodeInfo.getChildCount(); i++) {
			printNode(accessibilityNodeInfo.getChild(i), level + 1);
		}
	}

}
