/*
 * Each of the four keys is compared with >, not by subtraction, so extreme int values cannot
 * overflow the result. For example, priorities 5 and 0 give -1, which puts the priority-5 entry
 * first; the later keys are checked only when every earlier key is equal, and equality on all four
 * gives 0.
 */
package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

/**
 * 按priority、preferredOrder、isDefault、match降序排列ResolveInfo。
 */
final class ResolveInfoComparator implements Comparator {
	public final int compare(Object object1, Object object2) {
		ResolveInfo resolveInfo1 = (ResolveInfo) object1;
		ResolveInfo resolveInfo2 = (ResolveInfo) object2;

		int i = 0;
		if (resolveInfo1.priority != resolveInfo2.priority) {
			if (resolveInfo1.priority > resolveInfo2.priority)
				i = -1;
			else
				i = 1;

		} else {

			if (resolveInfo1.preferredOrder != resolveInfo2.preferredOrder) {
				if (resolveInfo1.preferredOrder > resolveInfo2.preferredOrder)
					i = -1;
				else
					i = 1;

			} else {

				if (resolveInfo1.isDefault != resolveInfo2.isDefault) {
					if (!resolveInfo1.isDefault)
						i = 1;
					else
						i = -1;
				} else {
					i = 0;
					if (resolveInfo1.match != resolveInfo2.match) {
						if (resolveInfo1.match > resolveInfo2.match)
							i = -1;
						else
							i = 1;
					}
				}
			}
		}

		return i;
	}
}
