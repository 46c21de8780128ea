/*
 * Per-app record of its numeric code, assigned button view id and install flag.
 */
package com.torneto.scaryfaceswap.promo;

public final class AppEntry
{
	public AppEntry(int appCode)
	{
		this.appCode = appCode;
	}

	int appCode;
	int viewId;
	boolean installed;
}
