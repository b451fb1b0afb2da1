package de.velvitra.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "de.fonial.fax";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "fonial";
	public static final int VERSION_CODE = 10307;
	public static final String VERSION_NAME = "1.3.7";
}
