package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches an Intent against lists of a plugin's intent filters; subclasses turn each matching
 * filter into a ResolveInfo.
 */
public abstract class IntentResolver {

	protected abstract Object createResolveInfo(IntentFilter filter, int match);

	protected abstract String getIntentKey(IntentFilter filter);

	protected abstract void sortResolveInfos(List results);

	protected abstract boolean isNotDuplicate(IntentFilter filter, List results);

	/**
	 * Each element of filterLists is one component's list of filters. A filter matches by action,
	 * type, data and categories; with defaultOnly it must also hold the DEFAULT category. A
	 * component already in the results is not added again, and the results come back sorted.
	 */
	protected final List queryIntentFromList(Intent intent, String resolvedType, boolean defaultOnly, ArrayList filterLists) {
		ArrayList results = new ArrayList();
		for (int i = 0; i < filterLists.size(); i++) {
			ArrayList filters = (ArrayList) filterLists.get(i);
			for (int j = 0; j < filters.size(); j++) {
				IntentFilter filter = (IntentFilter) filters.get(j);
				int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(), intent.getData(), intent.getCategories(), "IntentResolver");
				if (match < 0 || (defaultOnly && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) || !isNotDuplicate(filter, results)) {
					continue;
				}
				Object info = createResolveInfo(filter, match);
				if (info != null) {
					results.add(info);
				}
			}
		}
		sortResolveInfos(results);
		return results;
	}
}
