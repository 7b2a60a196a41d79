/*
 * A plain stand-in for the AdWhirl SDK's manager, an ad service that is not rebuilt. The
 * stand-in fetches no ad configuration, so there is nothing for the timeout to expire.
 */
package com.adwhirl;

public class AdWhirlManager {

	public static void setConfigExpireTimeout(long timeoutMillis) {
	}
}
