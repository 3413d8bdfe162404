// Stand-in for the SponsorPay ad service's SDK (not served by any registry): only what the app calls.
package com.sponsorpay;

import android.content.Context;

public class SponsorPay
{
	private static String sAppId = null;
	private static String sUserId = null;

	/**
	 * Keeps the app id and user id for later requests; the security token is not used.
	 */
	public static void start(String appId, String userId, String securityToken, Context context)
	{
		sAppId = appId;
		sUserId = userId;
	}

	public static String getAppId()
	{
		return sAppId;
	}

	public static String getUserId()
	{
		return sUserId;
	}
}
