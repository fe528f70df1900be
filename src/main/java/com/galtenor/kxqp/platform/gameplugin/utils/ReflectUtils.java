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
	public static int getStaticIntField(String str, String paramString2, boolean paramBoolean) {
		// -1 is both the failure result and a possible real field value, so callers cannot tell
		// the two apart.
		int intValue = -1;

		Class cls = null;
		try {
			cls = Class.forName(str);
			Field localField = getCachedField(cls, paramString2);
			// IllegalAccessException is rethrown as the unchecked IllegalAccessError and argument
			// errors propagate. ClassNotFound and NoSuchField are only logged, unless paramBoolean
			// is true.
			intValue = (Integer) localField.getInt(null);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			if (!paramBoolean)
				e.printStackTrace();
		}

		return intValue;
	}

	public static Object getFieldValue(Object paramObject, String paramString) {
		return getFieldValue(paramObject, paramString, false);
	}

	/**
	 * @param paramBoolean 为true时找不到字段不打印异常
	 */
	public static Object getFieldValue(Object paramObject, String paramString, boolean paramBoolean) {
		try {
			// The field is looked up on the runtime class and its superclasses. A null object
			// throws NullPointerException, which is not caught here.
			Field localField = getCachedField(paramObject.getClass(), paramString);
			Object localObject = localField.get(paramObject);
			return localObject;
		} catch (IllegalAccessException localIllegalAccessException) {
			throw new IllegalAccessError(localIllegalAccessException.getMessage());
		} catch (IllegalArgumentException localIllegalArgumentException) {
			throw localIllegalArgumentException;
		} catch (NoSuchFieldException localNoSuchFieldException) {
			if (!paramBoolean)
				localNoSuchFieldException.printStackTrace();
		}
		return null;
	}

	public static String getLibPath(String paramString) {
		return paramString + File.separatorChar + "lib";
	}

	public static String getPluginPath(String paramString1, String paramString2) {
		// Example: "com.a" and "com.b" give "com.a/gameplugins/com.b".
		return paramString1 + File.separatorChar + "gameplugins" + File.separatorChar + paramString2;
	}

	/**
	 * 在类及其父类（不含Object）中查找声明的字段
	 */
	private static Field findField(Class paramClass, String paramString) throws NoSuchFieldException {
		Field localField = null;

		try {
			// 查找当前类成员变量
			localField = paramClass.getDeclaredField(paramString);
			return localField;
		} catch (NoSuchFieldException noSuchFieldException) {
			while (true) {
				// 父类中继续查找
				Class localSuperClass = paramClass.getSuperclass();
				// The search stops before Object. If no class declares the field, the exception
				// from the first class is rethrown.
				if ((localSuperClass == null) || (localSuperClass.equals(Object.class)))
					break;

				paramClass = localSuperClass;
				try {
					localField = paramClass.getDeclaredField(paramString);
					return localField;
				}

				catch (NoSuchFieldException localNoSuchFieldException2) {
				}

			}
			throw noSuchFieldException;
		}
	}

	public static void clearFieldCache() {
		// Also drops the cached "not found" entries, so missing fields are searched for again.
		fieldCache.clear();
	}

	public static void setFieldValue(Object paramObject, String paramString, Object paramObject2) {
		setFieldValue(paramObject, paramString, paramObject2, false);
	}

	/**
	 * @param paramBoolean 为true时找不到字段不打印异常
	 */
	public static void setFieldValue(Object paramObject, String paramString, Object paramObject2, boolean paramBoolean) {
		try {
			Class cls = paramObject.getClass();
			Field field = getCachedField(cls, paramString);
			field.set(paramObject, paramObject2);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (NoSuchFieldException e) {
			if (!paramBoolean)
				e.printStackTrace();
		}
	}

	public static void setStaticFieldValue(String paramString1, String paramString2, Object paramObject) {
		try {
			Class cls = Class.forName(paramString1);
			Field field = getCachedField(cls, paramString2);
			field.set(null, paramObject);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将zip中第一个名称包含paramString3的条目解压到目录paramString2下，文件名为paramString3
	 */
	public static boolean extractZipEntry(String paramString1, String paramString2, String paramString3) {
		ZipFile localZipFile = null;
		BufferedOutputStream localBufferedOutputStream = null;
		BufferedInputStream localBufferedInputStream = null;
		try {
			localZipFile = new ZipFile(paramString1);
			Enumeration localEnumeration = localZipFile.entries();

			// Fixed 1024-byte copy buffer.
			byte[] arrayOfByte = new byte[1024];

			File localFile = new File(paramString2);
			localFile.mkdirs();

			while (localEnumeration.hasMoreElements()) {
				ZipEntry localZipEntry = (ZipEntry) localEnumeration.nextElement();
				// Only the first entry whose name contains paramString3 anywhere is handled, and
				// the loop ends there. If that entry is a directory nothing is written. Returns
				// true also when no entry matched.
				if (localZipEntry.getName().indexOf(paramString3, 0) != -1) {
					if (!localZipEntry.isDirectory()) {
						// The output name is always paramString3, whatever folders the entry sits
						// in. "lib/armeabi/libx.so" extracted to "/d" becomes "/d/libx.so".
						String str = paramString2 + (!paramString2.endsWith("/") ? "/" + paramString3 : paramString3);
						localBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(str));
						localBufferedInputStream = new BufferedInputStream(localZipFile.getInputStream(localZipEntry));
						int j;
						do {
							j = localBufferedInputStream.read(arrayOfByte, 0, 1024);
							if (j == -1)
								break;

							localBufferedOutputStream.write(arrayOfByte, 0, j);
						} while (true);

						localBufferedInputStream.close();
						localBufferedOutputStream.flush();
						localBufferedOutputStream.close();
					}
					break;
				}
			}

			localZipFile.close();
			return true;
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			// A failed read or write skips the closes above, so everything is closed here too.
			try {
				if (localBufferedInputStream != null)
					localBufferedInputStream.close();
				if (localBufferedOutputStream != null)
					localBufferedOutputStream.close();
				if (localZipFile != null)
					localZipFile.close();
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * @param paramBoolean 为true时出错不打印异常
	 */
	public static Object getStaticFieldValue(String paramString1, String paramString2, boolean paramBoolean) {
		Object obj = null;
		try {
			Class cls = Class.forName(paramString1);
			Field field = getCachedField(cls, paramString2);
			obj = field.get(null);
			return obj;

		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			if (!paramBoolean)
				e.printStackTrace();
		}

		return obj;
	}

	/**
	 * 以"类名#字段名"为键缓存字段，找不到的字段也会缓存为null
	 */
	private static Field getCachedField(Class paramClass, String paramString) throws NoSuchFieldException {

		// The key is "class name#field", for example "android.os.ServiceManager#sCache".
		// fieldCache is a plain HashMap with no synchronization.
		StringBuilder localStringBuilder = new StringBuilder(paramClass.getName());
		localStringBuilder.append('#');
		localStringBuilder.append(paramString);
		String str = localStringBuilder.toString();

		Field localField = null;
		if (fieldCache.containsKey(str)) {
			localField = (Field) fieldCache.get(str);
			if (localField == null)
				throw new NoSuchFieldException(str);

			return localField;
		}
		try {
			localField = findField(paramClass, paramString);
			localField.setAccessible(true);
			fieldCache.put(str, localField);
			return localField;
		} catch (NoSuchFieldException localNoSuchFieldException) {
			// A missing field is cached as null, so later lookups throw at once without searching,
			// until clearFieldCache runs.
			fieldCache.put(str, null);
			throw localNoSuchFieldException;
		}
	}

	public static Object getStaticFieldValue(String paramString1, String paramString2) {
		return getStaticFieldValue(paramString1, paramString2, false);
	}

	public static int getStaticIntField(String paramString1, String paramString2) {
		return getStaticIntField(paramString1, paramString2, false);
	}
}
