/*
 * Matches an Intent against the intent filters of a caller-supplied list of plugin activity
 * components and builds ResolveInfo results. queryIntent stores the query flags in a field, and
 * createResolveInfo then reads that field to generate the ActivityInfo and decide whether to
 * attach the filter. The overrides supply the result key, the duplicate check by activity and the
 * sorting through ResolveInfoComparator, while the matching itself is inherited through
 * queryIntentFromList.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
	/**
	 * Holds no state, so one instance is shared by every resolver.
	 */
	private static final Comparator sortComparator = new ResolveInfoComparator();
	/**
	 * Holds the flags of the latest queryIntent call until createResolveInfo reads them.
	 */
	private int flags;
	private final HashMap activityMap = new HashMap();

	@Override
	protected final Object createResolveInfo(IntentFilter filter, int match) {
		PackageParser.ActivityIntentInfo intentInfo = (PackageParser.ActivityIntentInfo) filter;
		// A null filter produces a null result, not a ResolveInfo.
		if (intentInfo == null) {
			return null;
		}

		ActivityComponent activity = intentInfo.activity;
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = PackageParser.generateActivityInfo(activity, this.flags);

		// The matched filter is attached to the result only when GET_RESOLVED_FILTER is set.
		if ((this.flags & PackageManager.GET_RESOLVED_FILTER) != 0) {
			resolveInfo.filter = intentInfo;
		}
		resolveInfo.priority = intentInfo.getPriority();
		// preferredOrder comes from the owning package rather than the filter; the comparator
		// sorts on it after priority.
		resolveInfo.preferredOrder = activity.owner.preferredOrder;
		resolveInfo.match = match;
		resolveInfo.isDefault = intentInfo.hasDefault;
		resolveInfo.labelRes = intentInfo.labelRes;
		resolveInfo.nonLocalizedLabel = intentInfo.nonLocalizedLabel;
		resolveInfo.icon = intentInfo.icon;

		return resolveInfo;
	}

	/**
	 * 返回filter所属组件的包名
	 */
	@Override
	protected final String getIntentKey(IntentFilter filter) {
		// The cast assumes every filter is an ActivityIntentInfo; any other filter type throws
		// ClassCastException.
		return ((PackageParser.ActivityIntentInfo) filter).activity.owner.packageName;
	}

	/**
	 * 在给定的activity组件列表中查询匹配的ResolveInfo
	 */
	public final List queryIntent(Intent intent, String resolvedType, int flags, ArrayList activities) {
		// A null list gives null, not an empty list.
		if (activities == null)
			return null;

		this.flags = flags;
		// Only MATCH_DEFAULT_ONLY of the flags is passed to the base query, as a boolean.
		boolean defaultOnly = (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0;

		ArrayList filterLists = new ArrayList(activities.size());

		// Activities without filters are skipped, and each remaining activity adds its whole
		// filter list as one element. For example, three activities, one of which has no intents,
		// produce two lists.
		for (int i = 0; i < activities.size(); i++) {
			ActivityComponent activity = (ActivityComponent) activities.get(i);
			if (activity.intents != null && activity.intents.size() > 0) {
				filterLists.add(activity.intents);
			}
		}
		return super.queryIntentFromList(intent, resolvedType, defaultOnly, filterLists);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void sortResolveInfos(List results) {
		Collections.sort(results, sortComparator);
	}

	/**
	 * 结果列表中已包含同一activity时返回false
	 */
	@Override
	protected final boolean isNotDuplicate(IntentFilter filter, List results) {
		ActivityInfo info = ((PackageParser.ActivityIntentInfo) filter).activity.info;
		boolean notDuplicate = true;
		// Scans from the newest result backward and stops at the first whose name and packageName
		// are identical (==) to those of the filter's activity. An empty list gives true.
		for (int i = results.size() - 1; i >= 0; i--) {
			ActivityInfo found = ((ResolveInfo) results.get(i)).activityInfo;
			if ((found.name == info.name) && (found.packageName == info.packageName)) {
				notDuplicate = false;
				break;
			}
		}
		return notDuplicate;
	}
}
