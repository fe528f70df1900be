package com.galtenor.kxqp.platform.gameplugin.utils;

/**
 * 
 * 继承自PackageParser$IntentInfo
 * 包含：
 *     service封装组件
 *         {@link ContentServiceInvocationHandler}
 */
public final class PackageParser$ServiceIntentInfo extends PackageParser$IntentInfo {
	/**
	 * 所属的service组件
	 * {@link ContentServiceInvocationHandler}
	 */
	public final ContentServiceInvocationHandler service;

	/**
	 * Constructor with ContentServiceInvocationHandler
	 * @param paramService
	 */
	public PackageParser$ServiceIntentInfo(ContentServiceInvocationHandler paramService) {
		this.service = paramService;
	}

	public final String toString() {
		// Same format as ActivityIntentInfo, for example "ServiceIntentInfo{1b6d3586
		// com.example.SyncService}". Throws if service or its info is null.
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("ServiceIntentInfo{");
		String localStr = Integer.toHexString(System.identityHashCode(this));
		localStringBuilder.append(localStr);
		localStringBuilder.append(' ');
		String localClsName = this.service.info.name;
		localStringBuilder.append(localClsName);
		localStringBuilder.append('}');

		String str = localStringBuilder.toString();
		return str;
	}
}
