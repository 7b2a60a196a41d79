/*
 * A plain stand-in for the AdWhirl SDK's targeting settings, an ad service that is not rebuilt.
 * The stand-in requests no ads, so the settings go nowhere.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	public enum Gender {
		MALE
	}

	public static void setAge(int age) {
	}

	public static void setGender(Gender gender) {
	}

	public static void setKeywords(String keywords) {
	}

	public static void setPostalCode(String postalCode) {
	}

	public static void setTestMode(boolean testMode) {
	}
}
