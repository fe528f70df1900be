/*
 * Reflection helpers that read and write instance and static fields by name, plus path builders
 * and zip-entry extraction. Field lookups go through a static cache keyed by "class#field", which
 * also remembers fields that were not found. The error rules are shared: IllegalAccessException
 * becomes IllegalAccessError, IllegalArgumentException is rethrown, and a missing class or field
 * is printed unless quiet and yields null or -1.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 反射及文件路径相关的工具方法。
 */
public final class ReflectUtils {
	/**
	 * Android sdk version.
	 */
	public static final int sdkInt = Build.VERSION.SDK_INT;
	/**
	 * 保存反射的Field
	 */
	private static final HashMap fieldCache = new HashMap();

	/**
	 * 读取静态int字段，失败时返回-1
	 */
	public static int getStaticIntField(String className, String fieldName, boolean quiet) {
		// A field that really holds -1 cannot be told apart from a failure.
		int intValue = -1;

		try {
			Class cls = Class.forName(className);
			Field field = getCachedField(cls, fieldName);
			// IllegalAccessException is rethrown as the unchecked IllegalAccessError and argument
			// errors propagate. ClassNotFound and NoSuchField are only logged, unless quiet is
			// true.
			intValue = field.getInt(null);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			if (!quiet)
				e.printStackTrace();
		}

		return intValue;
	}

	public static Object getFieldValue(Object object, String fieldName) {
		return getFieldValue(object, fieldName, false);
	}

	/**
	 * @param quiet 为true时找不到字段不打印异常
	 */
	public static Object getFieldValue(Object object, String fieldName, boolean quiet) {
		try {
			// The lookup uses the object's runtime class, so the cache key names the concrete
			// class. A null object throws NullPointerException, which none of the catches handle.
			Field field = getCachedField(object.getClass(), fieldName);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (NoSuchFieldException e) {
			if (!quiet)
				e.printStackTrace();
		}
		return null;
	}

	public static String getLibPath(String dataPath) {
		// For example, "/data/data/com.p" becomes "/data/data/com.p/lib".
		return dataPath + File.separatorChar + "lib";
	}

	public static String getPluginPath(String parentPath, String pluginPackageName) {
		// For example, ("com.host", "com.p") gives "com.host/gameplugins/com.p".
		return parentPath + File.separatorChar + "gameplugins" + File.separatorChar + pluginPackageName;
	}

	/**
	 * 在类及其父类（不含Object）中查找声明的字段
	 */
	private static Field findField(Class cls, String fieldName) throws NoSuchFieldException {
		// The class itself is searched first, then each superclass up to but not including Object.
		// If nothing matches, the exception from the first class is rethrown.
		try {
			// 查找当前类成员变量
			return cls.getDeclaredField(fieldName);
		} catch (NoSuchFieldException noSuchFieldException) {
			while (true) {
				// 父类中继续查找
				Class superClass = cls.getSuperclass();
				if ((superClass == null) || (superClass.equals(Object.class)))
					break;

				cls = superClass;
				try {
					return cls.getDeclaredField(fieldName);
				}

				catch (NoSuchFieldException e) {
				}

			}
			throw noSuchFieldException;
		}
	}

	public static void clearFieldCache() {
		// Drops both found fields and the remembered misses, so missing fields are searched again
		// afterwards.
		fieldCache.clear();
	}

	public static void setFieldValue(Object object, String fieldName, Object value) {
		setFieldValue(object, fieldName, value, false);
	}

	/**
	 * @param quiet 为true时找不到字段不打印异常
	 */
	public static void setFieldValue(Object object, String fieldName, Object value, boolean quiet) {
		try {
			Class cls = object.getClass();
			Field field = getCachedField(cls, fieldName);
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (NoSuchFieldException e) {
			if (!quiet)
				e.printStackTrace();
		}
	}

	public static void setStaticFieldValue(String className, String fieldName, Object value) {
		try {
			Class cls = Class.forName(className);
			Field field = getCachedField(cls, fieldName);
			field.set(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将zip中第一个名称包含entryName的条目解压到目录destDir下，文件名为entryName
	 */
	public static boolean extractZipEntry(String zipPath, String destDir, String entryName) {
		ZipFile zipFile = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration entries = zipFile.entries();

			byte[] buffer = new byte[1024];

			// destDir is created even when no entry matches.
			new File(destDir).mkdirs();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Only the first entry whose name contains entryName anywhere is handled, and the
				// loop ends there. If that entry is a directory nothing is written. Returns true
				// also when no entry matched.
				if (entry.getName().indexOf(entryName, 0) != -1) {
					if (!entry.isDirectory()) {
						// The output name is always entryName, whatever folders the entry sits in.
						// "lib/armeabi/libx.so" extracted to "/d" becomes "/d/libx.so".
						String outPath = destDir + (!destDir.endsWith("/") ? "/" + entryName : entryName);
						out = new BufferedOutputStream(new FileOutputStream(outPath));
						in = new BufferedInputStream(zipFile.getInputStream(entry));
						int count;
						do {
							count = in.read(buffer, 0, buffer.length);
							if (count == -1)
								break;

							out.write(buffer, 0, count);
						} while (true);

						in.close();
						out.flush();
						out.close();
					}
					break;
				}
			}

			zipFile.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failed read or write skips the closes above, so everything is closed here too.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (zipFile != null)
					zipFile.close();
			} catch (IOException e) {
			}
		}
		// False only when an exception occurred.
		return false;
	}

	/**
	 * @param quiet 为true时出错不打印异常
	 */
	public static Object getStaticFieldValue(String className, String fieldName, boolean quiet) {
		Object obj = null;
		try {
			Class cls = Class.forName(className);
			Field field = getCachedField(cls, fieldName);
			obj = field.get(null);
			return obj;

		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			if (!quiet)
				e.printStackTrace();
		}

		return obj;
	}

	/**
	 * 以"类名#字段名"为键缓存字段，找不到的字段也会缓存为null
	 */
	private static Field getCachedField(Class cls, String fieldName) throws NoSuchFieldException {

		// For example, "android.os.ServiceManager#sCache". A cached null makes later lookups of
		// that key throw at once without searching again.
		String key = cls.getName() + '#' + fieldName;

		Field field = null;
		if (fieldCache.containsKey(key)) {
			field = (Field) fieldCache.get(key);
			if (field == null)
				throw new NoSuchFieldException(key);

			return field;
		}
		try {
			field = findField(cls, fieldName);
			// Access is granted once, when the field is first cached, so cached fields are ready
			// for get and set.
			field.setAccessible(true);
			fieldCache.put(key, field);
			return field;
		} catch (NoSuchFieldException e) {
			fieldCache.put(key, null);
			throw e;
		}
	}

	public static Object getStaticFieldValue(String className, String fieldName) {
		return getStaticFieldValue(className, fieldName, false);
	}

	public static int getStaticIntField(String className, String fieldName) {
		return getStaticIntField(className, fieldName, false);
	}
}
