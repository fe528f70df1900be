/*
 * Resolves an Intent against a plugin's services and returns ResolveInfos describing them.
 * queryIntent saves the caller's flags in a field, then passes one filter list per service that
 * has filters to the inherited queryIntentFromList, along with a default-only flag. The overridden
 * hooks do the work for each match: createResolveInfo builds the ResolveInfo from the matched
 * filter, getIntentKey groups filters by owning package, isNotDuplicate turns away a service
 * already listed, and sortResolveInfos orders the results. The saved flags stay in the field until
 * the next queryIntent call replaces them.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resolves an Intent to the plugin's services, as ActivityIntentResolver does for activities.
 */
public final class ServiceIntentResolver extends IntentResolver {
	/**
	 * One comparator serves every instance, since sorting keeps no state of its own.
	 */
	private static final Comparator sortComparator = new ResolveInfoComparator();
	/**
	 * Set at the start of each queryIntent call and read by createResolveInfo, which has no flags
	 * parameter.
	 */
	private int flags;

	@Override
	protected final Object createResolveInfo(IntentFilter filter, int match) {
		PackageParser.ServiceIntentInfo intentInfo = (PackageParser.ServiceIntentInfo) filter;
		ServiceComponent service = intentInfo.service;
		ResolveInfo resolveInfo = new ResolveInfo();
		// The query's flags decide what generateServiceInfo fills into the ServiceInfo.
		resolveInfo.serviceInfo = PackageParser.generateServiceInfo(service, this.flags);
		// Like activities, the filter is attached only when GET_RESOLVED_FILTER is set.
		if ((this.flags & PackageManager.GET_RESOLVED_FILTER) != 0) {
			resolveInfo.filter = intentInfo;
		}
		// Priority, default flag, label and icon come from the matched filter, so two filters of
		// one service can resolve differently; preferredOrder comes from the owning package.
		resolveInfo.priority = intentInfo.getPriority();
		resolveInfo.preferredOrder = service.owner.preferredOrder;
		resolveInfo.match = match;
		resolveInfo.isDefault = intentInfo.hasDefault;
		resolveInfo.labelRes = intentInfo.labelRes;
		resolveInfo.nonLocalizedLabel = intentInfo.nonLocalizedLabel;
		resolveInfo.icon = intentInfo.icon;
		return resolveInfo;
	}

	@Override
	protected final String getIntentKey(IntentFilter filter) {
		// The key is the owning plugin's package name, so all filters of one package share a key.
		return ((PackageParser.ServiceIntentInfo) filter).service.owner.packageName;
	}

	/**
	 * The ResolveInfos of the services whose filters match, or null for a null service list.
	 */
	public final List queryIntent(Intent intent, String resolvedType, int flags, ArrayList services) {
		// A null list gives null rather than an empty result.
		if (services == null) {
			return null;
		}
		// Stored before the query runs, because createResolveInfo reads this field during
		// queryIntentFromList.
		this.flags = flags;
		ArrayList filterLists = new ArrayList(services.size());
		for (int i = 0; i < services.size(); i++) {
			ServiceComponent service = (ServiceComponent) services.get(i);
			// A service without filters cannot match an implicit intent, so it is left out; the
			// list's capacity is the upper bound of one entry per service.
			if (service.intents.size() > 0) {
				filterLists.add(service.intents);
			}
		}
		// PackageManager.MATCH_DEFAULT_ONLY in the flags becomes the boolean default-only
		// argument.
		return queryIntentFromList(intent, resolvedType, (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0, filterLists);
	}

	@Override
	protected final void sortResolveInfos(List results) {
		Collections.sort(results, sortComparator);
	}

	@Override
	protected final boolean isNotDuplicate(IntentFilter filter, List results) {
		ServiceInfo info = ((PackageParser.ServiceIntentInfo) filter).service.info;
		// Compares both class name and package name against every ResolveInfo already gathered;
		// for example, a service whose two filters both match is only listed once.
		for (int i = results.size() - 1; i >= 0; i--) {
			ServiceInfo found = ((ResolveInfo) results.get(i)).serviceInfo;
			if (found.name.equals(info.name) && found.packageName.equals(info.packageName)) {
				return false;
			}
		}
		return true;
	}
}
