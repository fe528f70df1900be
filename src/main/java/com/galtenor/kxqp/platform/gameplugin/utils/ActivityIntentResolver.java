package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 根据Intent解析插件中匹配的activity。
 */
public final class ActivityIntentResolver extends IntentResolver {
	private static final Comparator sortComparator = new ResolveInfoComparator();
	private int flags;
	private final HashMap activityMap = new HashMap();

	@Override
	protected final Object createResolveInfo(IntentFilter paramIntentFilter, int paramInt) {
		ResolveInfo localResolveInfo = null;
		// A null filter gives a null result rather than an empty ResolveInfo.
		PackageParser.ActivityIntentInfo localActivityIntentInfo = (PackageParser.ActivityIntentInfo) paramIntentFilter;
		if (localActivityIntentInfo == null) {
			return localResolveInfo;
		}

		ActivityComponent localActivityComponent = localActivityIntentInfo.activity;
		localResolveInfo = new ResolveInfo();
		// The matched filter is attached to the result only when bit 0x40 is set in the flags.
		boolean flagContain = (this.flags & 0x40) != 0;
		ActivityInfo localActivityInfo = null;
		// this.flags is set by queryIntent, so it must run before the base class calls this. It is
		// an instance field, so concurrent queries on one resolver share it.
		localActivityInfo = PackageParser.generateActivityInfo(localActivityComponent, this.flags);

		localResolveInfo.activityInfo = localActivityInfo;

		if (flagContain) {
			localResolveInfo.filter = localActivityIntentInfo;
		}
		int priority = localActivityIntentInfo.getPriority();
		localResolveInfo.priority = priority;
		int order = localActivityComponent.owner.preferredOrder;
		localResolveInfo.preferredOrder = order;
		localResolveInfo.match = paramInt;
		localResolveInfo.isDefault = localActivityIntentInfo.hasDefault;
		localResolveInfo.labelRes = localActivityIntentInfo.labelRes;
		localResolveInfo.nonLocalizedLabel = localActivityIntentInfo.nonLocalizedLabel;
		localResolveInfo.icon = localActivityIntentInfo.icon;

		return localResolveInfo;
	}

	/**
	 * 返回filter所属组件的包名
	 */
	@Override
	protected final String getIntentKey(IntentFilter paramIntentFilter) {
		return ((PackageParser.ActivityIntentInfo) paramIntentFilter).activity.owner.packageName;
	}

	/**
	 * 在给定的activity组件列表中查询匹配的ResolveInfo
	 */
	public final List queryIntent(Intent paramIntent, String paramString, int paramInt, ArrayList paramArrayList) {
		// A null component list returns null, not an empty list.
		if (paramArrayList == null)
			return null;

		this.flags = paramInt;
		int j = paramInt & 0x10000;
		// Only bit 0x10000 of the flags is passed to the base query, as a boolean.
		boolean i = j != 0;
		j = paramArrayList.size();

		ArrayList localArrayList = new ArrayList(j);

		for (j = 0; j < paramArrayList.size(); j++) {
			ActivityComponent localActivityComponent = (ActivityComponent) paramArrayList.get(j);
			// Components without intent filters are skipped. The list handed on holds one filter
			// list per component.
			if (localActivityComponent.intents != null && localActivityComponent.intents.size() > 0) {
				ArrayList localArrayListComp = localActivityComponent.intents;
				localArrayList.add(localArrayListComp);
			}
		}
		List resolveIntent = super.queryIntentFromList(paramIntent, paramString, i, localArrayList);
		return resolveIntent;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void sortResolveInfos(List paramList) {
		Collections.sort(paramList, sortComparator);
	}

	/**
	 * 结果列表中已包含同一activity时返回false
	 */
	@Override
	protected final boolean isNotDuplicate(IntentFilter paramIntentFilter, List paramList) {
		ActivityInfo localActivityInfoFilter = null;
		localActivityInfoFilter = ((PackageParser.ActivityIntentInfo) paramIntentFilter).activity.info;
		boolean localFlag = true;
		// Scans the results from the end. The first entry with the same activity name and package
		// makes this return false.
		for (int i = paramList.size() - 1; i >= 0; i--) {
			ActivityInfo localActivityInfo = ((ResolveInfo) paramList.get(i)).activityInfo;
			if ((localActivityInfo.name == localActivityInfoFilter.name) && (localActivityInfo.packageName == localActivityInfoFilter.packageName)) {
				localFlag = false;
				break;
			}
		}
		return localFlag;
	}
}
