package com.galtenor.kxqp.platform.gameplugin.utils;

/**
 * 
 * 继承自PackageParser$IntentInfo
 * 包含：
 *     activity封装组件（ActivityComponent）
 *         {@link ActivityComponent}
 *     标识是否可用。
 */
public final class PackageParser$ActivityIntentInfo extends PackageParser$IntentInfo {
	/**
	 * 所属的activity组件
	 */
	public final ActivityComponent activity;
	/**
	 * Defaults to false; the constructor does not set it.
	 */
	public boolean enabled;

	/**
	 * Constructor with ActivityComponent.
	 * @param componet ActivityComponet 
	 * {@link ActivityComponent}
	 */
	public PackageParser$ActivityIntentInfo(ActivityComponent componet) {
		this.activity = componet;
	}

	/**
	 * 标识activity关联组件的
	 * PackageParser$ActivityIntentInfo
	 * 标识符+Activity.name
	 * */
	public final String toString() {
		// Produces, for example, "ActivityIntentInfo{1b6d3586 com.example.MainActivity}", using
		// the identity hash in hex. Throws if activity or its info is null.
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("ActivityIntentInfo{");
		String hexCode = Integer.toHexString(System.identityHashCode(this));
		localStringBuilder.append(hexCode);
		localStringBuilder.append(' ');
		String activityName = this.activity.info.name;
		localStringBuilder.append(activityName);
		localStringBuilder.append('}');
		return localStringBuilder.toString();
	}
}
