/*
 * Declares the entry points of the native ImageProc library, which each constructor call loads.
 * They cover setup, capture, quality scoring, feature extraction, matching and template building.
 * Results come back as int returns, with the passed arrays used as output buffers.
 */
package com.ralvovan.fingerprint;

public class FingerJNI {

	public FingerJNI()
	{
		System.loadLibrary("ImageProc");
	}


	public native int TCFP_Init( int nLogLevel, int nRotateFlag, final String data_path );

	public native int TCFP_UnInit();

	public native int TCFP_Version( int nVersionType, int[] nLength, byte[] bpVersion );
	
	public native int TCFP_ImageExtract(byte[] byteRawData, byte[] byteImageData);
	
	public native int TCFP_GetQualityScore(byte[] byteImageData, int nByteImageDataLen, int[] fpnSize);
	
	public native int TCFP_FeatureExtract(byte[] byteFingerTmpl, byte[] byteImageData, int nByteImageDataLen, int[] fpnSize);
	
	public  native int TCFP_FeatureMatch(byte[] fea, int fea_len, byte[] fea0, int fea0_len);
	
	public native int TCFP_FeatureTempletExtract(byte[] fea1, byte[] fea2, byte[] fea3, byte[] byteFingerTmpl);
}
