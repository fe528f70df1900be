package com.galtenor.kxqp.platform.gameplugin.utils;

import android.content.pm.ProviderInfo;

/**
 * A content provider of a plugin package.
 */
public final class ProviderRecord {
	public final ProviderInfo providerInfo;

	public ProviderRecord(ProviderInfo providerInfo) {
		this.providerInfo = providerInfo;
	}
}
