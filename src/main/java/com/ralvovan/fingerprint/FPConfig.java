/*
 * Holds process-wide fingerprint settings as static fields with getters and setters. It also
 * defines integer constants for image type, feature template formats, finger positions and NFIQ
 * quality levels. Because every field is static, a value set anywhere applies to all callers in
 * the process. That includes the capture loops in FingerPreview, which read the quality threshold
 * again on every frame.
 */
package com.ralvovan.fingerprint;

public class FPConfig {
  //image parameter

	public static final int IMAGE_TYPE_GREY = 0;
	public static final int IMAGE_TYPE_RED = 1;


	//feature  parameter
	public static final int FEATURE_TYPE_BASE64 = 0;
	public static final int FEATURE_TYPE_0x30 = 1;
	public static final int FEATURE_TYPE_BIN = 2;
	public static final int FEATURE_TYPE_ISO = 3;
	public static final int FEATURE_TYPE_OLDBASE64 = 4;
	public static final int FEATURE_TYPE_GA = 5;
	public static final int FEATURE_TYPE_V500_GA = 6;
	/**
	 * Positions run from 11 to 15 for the right hand and 16 to 20 for the left, thumb to little
	 * finger, with 97 to 99 used when the finger is unknown.
	 */
	public static final int RIGHT_THUMB = 11;    //右手大拇指
	public static final int RIGHT_INDEX = 12;    //右手食指
	public static final int RIGHT_MIDDLE = 13;    //右手中指
	public static final int RIGHT_RING = 14;    //右手无名指
	public static final int RIGHT_LITTLE = 15;    //右手小指
	public static final int LEFT_THUMB = 16;    //左手大拇指
	public static final int LEFT_INDEX = 17;    //左手食指
	public static final int LEFT_MIDDLE = 18;    //左手中指
	public static final int LEFT_RING = 19;    //左手无名指
	public static final int LEFT_LITTLE = 20;    //左手小指
	public static final int RIGHT_UNKNOWN = 97;   //右手不知道指位
	public static final int LEFT_UNKNOWN = 98;    //左手不知道指位
	public static final int UNKNOWN = 99;       //不知道指位

	/**
	 * These format codes run from 7 to 11, continuing after the FEATURE_TYPE_* values. The value
	 * 11 also equals RIGHT_THUMB, so a code has meaning only next to the setter it is passed to.
	 */
	public static final int FEATURE_INTERNATIONAL_PROPRIETARY_FORMAT = 7;  //私有格式
	public static final int FEATURE_INTERNATIONAL_ISO_19794_2_2005 = 8;   //ISO2005
	public static final int FEATURE_INTERNATIONAL_INCITS_378_2004 = 9;  //INCITS_378_2004
	public static final int FEATURE_INTERNATIONAL_INCITS_378_2009 =  10;
	public static final int FEATURE_INTERNATIONAL_ISO_19794_2_2011 = 11;

	//NFIQ thresold
	public static final int NFIQ_EXCELLENT = 1;
	public static final int NFIQ_VERY_GOOD = 2;
	public static final int NFIQ_GOOD = 3;
	public static final int NFIQ_FAIR = 4;
	public static final int NFIQ_POOR = 5;

	/**
	 * A second finger numbering from 0 to 10 in the same order, with each value 10 below its
	 * counterpart above (Right_Thumb 1 against RIGHT_THUMB 11). The default fingerCode uses this
	 * set, and nothing here converts between the two.
	 */
	public static final int Unknown      		= 0;
	public static final int Right_Thumb			= 1;
	public static final int Right_Index			= 2;
	public static final int Right_Middle		= 3;
	public static final int Right_Ring			= 4;
	public static final int Right_Little		= 5;
	public static final int Left_Thumb			= 6;
	public static final int Left_Index			= 7;
	public static final int Left_Middle			= 8;
	public static final int Left_Ring			= 9;
	public static final int Left_Little			= 10;



	private static int scannerType = 0;
	private static int imageType = IMAGE_TYPE_GREY;
	private static int fingerCode = Unknown;
	/**
	 * The default is not any FEATURE_TYPE_* value (0 to 6).
	 */
	private static int featureType = FEATURE_INTERNATIONAL_ISO_19794_2_2011;
	/**
	 * Lower NFIQ values mean better quality. The FingerPreview loops accept a frame when its score
	 * is at or below this threshold, so with NFIQ_GOOD (3) scores 1 to 3 pass and 4 and 5 are
	 * rejected.
	 */
	private static int qualitythreshold = NFIQ_GOOD;
	private static int compareScorethreshold = 500;   //比对通过分数线
	
	public static int getImageType() {
		return imageType;
	}
	/**
	 * Setters store any int without checking it against the constants above.
	 */
	public static void setImageType(int imageType) {
		FPConfig.imageType = imageType;
	}
	public static int getFeatureType() {
		return featureType;
	}
	public static void setFeatureType(int featureType) {
		FPConfig.featureType = featureType;
	}
	public static int getScannerType() {
		return scannerType;
	}
	public static void setScannerType(int scannerType) {
		FPConfig.scannerType = scannerType;
	}
	public static int getFingerCode() {
		return fingerCode;
	}
	public static void setFingerCode(int fingerCode) {
		FPConfig.fingerCode = fingerCode;
	}
	public static int getQualitythreshold() {
		return qualitythreshold;
	}
	public static void setQualitythreshold(int qualitythreshold) {
		FPConfig.qualitythreshold = qualitythreshold;
	}
	public static int getCompareScorethreshold() {
		return compareScorethreshold;
	}
	public static void setCompareScorethreshold(int compareScorethreshold) {
		FPConfig.compareScorethreshold = compareScorethreshold;
	}
}
