/*
 * Drives a USB fingerprint reader through FingerJNI and reports progress to the caller's Handler
 * as integer message codes. The constructor checks for the device, Init sets up the native side,
 * and then one of three Start methods launches a background loop. Each pass of that loop captures
 * a frame, scores it against FPConfig, and extracts or enrols features. The loops share the static
 * buffers, the counters and the volatile isworking flag, so only one should run at a time. Setting
 * isworking to false stops the running loop after its current pass.
 */
package com.ralvovan.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class FingerPreview {
	public FingerJNI fingerJNI;
	protected Context mContext;
	protected Handler mhandler;
	/**
	 * Written both by the loop threads and by callers; each loop checks it once per pass.
	 */
	public volatile boolean isworking = false;
	public boolean isregisted = false;
	public float score;
	/**
	 * Compared with each attached device's product ID in checkusbdevice.
	 */
	private int current_PID = 0x64AB;
	byte[] sidikkanan;
	byte[] sidikiri;

	
	/**
	 * Trims the input, strips spaces and uppercases it, then decodes each pair of characters into
	 * one byte. For example, "0a ff" gives {0x0A, (byte)0xFF}, where 0xFF becomes -1. An odd
	 * trailing character is dropped, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexStr2Bytes(String src){
        src = src.trim()
                 .replace(" ", "")
                 .toUpperCase(Locale.US);         
        // 每两个字符描述一个字节
        int m=0,n=0;
        int iLen=src.length()/2; 
        byte[] ret = new byte[iLen];
         
        for (int i = 0; i < iLen; i++){
            m=i*2+1;
            n=m+1;
            ret[i] = (byte)(Integer.decode("0x"+ src.substring(i*2, m) + src.substring(m,n)) & 0xFF);
        }
        return ret;
    }

	/**
	 * Loads the native library, then posts 3 if a matching USB device is attached or -3 if not.
	 * The handler is used at once, so it must not be null.
	 */
	public FingerPreview(Context context, Handler handler) {
		fingerJNI = new FingerJNI();
		mContext = context;
		mhandler = handler;
		outoftime_count = 0;
		
		if(checkusbdevice()){
			handler.sendEmptyMessage(3);
		}
		else{
			handler.sendEmptyMessage(-3);
		}
		
	}
	
	/**
	 * Returns true at the first attached device whose product ID equals current_PID or whose
	 * vendor ID is 0x735F; either match alone is enough. An empty device list gives false.
	 */
	@TargetApi(12)
	private boolean checkusbdevice(){
		Log.e("checkusbdevice", "checkusbdevice  in ");
		UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String,UsbDevice> devlist = usbManager.getDeviceList();
		Iterator<UsbDevice> devs = devlist.values().iterator();
		while(devs.hasNext()){
			UsbDevice d = devs.next();
			Log.e("checkusbdevice", "d.getProductId() = " + String.format("%04X", d.getProductId()));
			Log.e("checkusbdevice", "d.getVendorId() = " + String.format("%04X", d.getVendorId()));
			if(current_PID == d.getProductId() || 0x735F == d.getVendorId()){
				Log.e("checkusbdevice", "found TCO310 device");
				return true;
			}
			
		}
					
		return false;
	}

	/**
	 * Any result at or above zero posts 3, and any negative result posts -3. A result of -100
	 * posts -100 and then -3 as well, because the second check still sees a negative value. The
	 * raw result is returned unchanged.
	 */
	public int Init() {
		int ret = fingerJNI.TCFP_Init(1, 1, "/storage/emulated/legacy");
		if (ret == -100) {
			mhandler.sendEmptyMessage(-100);
		}
		if (ret >= 0) {
			mhandler.sendEmptyMessage(3);
		}
		else {
			mhandler.sendEmptyMessage(-3);
		}
		return ret;
	}

	/**
	 * Skips the start of a loop. The live loop ignores its first frame; the enrol and compare
	 * loops ignore their first passing frame. Each Start method resets it to 0.
	 */
	private int ignorelatestimage = 0;

    private String bayu_base64 = "Rk1SACAyMAAAAAGeAAABXAH4AMUAxQEAAgBMQICxADkGGUDHAFmASIDiAFb2S4DSAHl9RoC3AHsKGUCrAHmNGYCLAIYdPoCGAJkdMoCMAK6jOkCmALedQYCaANWwTIDEAMcTPkCnAPHAUUCQAPm6UYC4AQHKNYC1ARnWMkDHARJdKIDEASVqMIDiARutM4DfAQC6L4DqAPnALUEAAQ7GK4EKASHKOoEYARTQPoErAR5WOoEAATK6NoEHAUS6KIDwAU0jL0D5AVgaKIDpAWH////////////n+8AHg//+Hx/////////////////n8x/zB//w/8/////////////////j9H/4b/+H/+f////////////////j4f/4z/4///P////////////////z4//wn/D///n////////////////zx//Gv8P///z////////////////zz/+ePh////Z////////////////5n/8+eP///8cf///////////////5P/5+eP///g/P///////////////9f/z88Pf/+A==";
    private String bayu_feature = "464D5200203230000000010800000100016800C500C5010000005F274052002E235A40A0004EA15A403B00E6135A407400C2BB5A4092008CB85A406A00C5B05A40DF004ED942405300B99D42406200CFA83640AB010082364046011F803640BA0078C22A407E0124021E40AC00B1471840B100B732184086011F811880840036215A80840025215A8084004EA55A808D006FB05A803B00889D5A807B0095B25A805500EC0A5A807D00BABF5A80B30078B548808100E6584280C700BDA74280D5009EB642809600B7D34280E4004A663680B40063F136809E009EC936805D00DA2C3680C50097B12A80A600CC7D2A80B70070C91880BA00A6341880A800BD4F1880B300B03A18";
    private String xulb_feature = "464d5200203230000000009600000100016800c500c50100000062144096003f215a40bb0045195a409300b91f5a40af00cd1e5a40d500db105a404a01362c5a407c0130315a40a101142e5a404a0116ab5a40c10136ad5a40f0006f0b42408800aaa64240610153294280b80083175a809800e7af5a80c300b99c5a80d900ad105a80c600f8215a806c0047a342808f009a2142000000490f5a809300671f5a80a900549b5a807d0081ae5a80aa0091205a8066013f145a804e0139135a80740036214280eb009bda42805b0158894280cd0119ae4280d900b2b53080e500babb30";
    private String xulb_template = "464d520020323000000000d800000100016800c500c501000000571f4055006b225a4075007d235a404500e6335a406800c62e5a409c0089125a402d010a2c5a40cc0051fe424047005da94240e4006c754240e00065ef4240db006ff842401500f0334240ed008ae742408c00e5b04240eb00b7d4424078014a274240b00147324240f2012c344240bd00c3b03640b10020073080770034195a80860067a05a809c005a0f5a805e0098b15a808d00a8245a804e004c2242800d00ccb54280cd00aedd4280e800d8c74280b50130b04280c900cebb30";
	/**
	 * Holds 256 * 360 = 92,160 bytes plus 1,078 more, 93,238 in all, and receives each frame from
	 * TCFP_ImageExtract.
	 */
	public static byte[] grey_bmp_buffer = new byte[256 * 360 + 1078];
	/**
	 * Each feature buffer is 513 bytes. The lengths returned by the native calls are used as
	 * System.arraycopy lengths, so they must not exceed 513 or the copy throws.
	 */
	public static byte[] feature = new byte[513];
	public static byte[] feature0 = new byte[513];
	public static byte[] feature1 = new byte[513];
	public static byte[] feature2 = new byte[513];
	public static byte[] feature_templet = new byte[513];
	/**
	 * Passed with its full 122,880-byte length as the image to score and extract from. The same
	 * values {256, 360, 500} go with it as fpnSize in every loop.
	 */
	public static byte[] grey_bmpdata_buffer = new byte[122880];
	/**
	 * Counts rejected frames since the loop started. Passing frames do not reset it, so the
	 * timeout covers the whole session.
	 */
	public int outoftime_count = 0;
	
	/**
	 * Holds the quality score of the latest frame from whichever loop ran last.
	 */
	public static int nfiqValue = 0;
	/**
	 * Returns 0 at once and loops until isworking is cleared; it never stops by itself. When the
	 * score passes, each pass extracts into feature and only logs the result, so a failed
	 * extraction is not signalled. The first pass posts nothing, and every later pass posts 0
	 * whatever its quality.
	 */
	public int StartExtractFeatureAndImageThread() {
		isworking = true;
		ignorelatestimage = 0;
		new Thread(new Runnable() {
			public void run() {
				while (isworking) {
					fingerJNI.TCFP_ImageExtract(grey_bmp_buffer, grey_bmpdata_buffer);
					int[] imageAttr = new int[3];
					imageAttr[0] = 256;
					imageAttr[1] = 360;
					imageAttr[2] = 500;
					int QScore  = fingerJNI.TCFP_GetQualityScore(grey_bmpdata_buffer, grey_bmpdata_buffer.length, imageAttr);
					Log.e("TC","StartExtractFeatureAndImageThread score = " + score);
					nfiqValue = QScore;
					if(QScore <= FPConfig.getQualitythreshold()) {
						int result = fingerJNI.TCFP_FeatureExtract(feature, grey_bmpdata_buffer, grey_bmpdata_buffer.length, imageAttr);
						Log.e("TC","StartExtractFeatureAndImageThread TCFP_FeatureExtract = " + result);
					}
					// the first captured image is skipped before notifying
					if (ignorelatestimage< 1) {
						ignorelatestimage ++;
					} else {
						
						mhandler.sendEmptyMessage(0);
					}

				}

			}
		}).start();
		return 0;
	}
	/**
	 * Enrolment state shared by all instances. isPressing is set when a passing frame is
	 * processed.
	 */
	static int regTimes = 0;
	static boolean isPressing = false;
	/**
	 * Routes each successful extraction by regTimes. Press 0 posts 101 and goes to feature0, press
	 * 1 posts 102 and goes to feature1, and press 2 goes to feature2 with no message. regTimes
	 * still increments past 2, where nothing is copied.
	 */
	protected void savefeature (byte[] feature, int len) {
		switch (regTimes) {
			case 0:
				mhandler.sendEmptyMessage(101);
				System.arraycopy(feature, 0, feature0, 0, len);
			break;
			case 1:
				mhandler.sendEmptyMessage(102);
				System.arraycopy(feature, 0, feature1, 0, len);
			break;
			case 2:
				System.arraycopy(feature, 0, feature2, 0, len);
			break;
		}
		regTimes ++;
	}
	/**
	 * Enrolment needs three accepted presses; a press whose feature can't be extracted is not
	 * counted. isPressing is cleared only by a rejected frame, so the finger must lift between
	 * presses; holding it on posts -10. The template is built into feature, then copied to
	 * feature_templet, or -1 is posted.
	 */
	public int StartRegistTempletThread() {
		isworking = true;
		ignorelatestimage = 0;
		outoftime_count = 0;
		regTimes = 0;
		isPressing = false;
		new Thread(new Runnable() {
			public void run() {
				while (isworking) {
					fingerJNI.TCFP_ImageExtract(grey_bmp_buffer, grey_bmpdata_buffer);
					int[] imageAttr = new int[3];
					imageAttr[0] = 256;
					imageAttr[1] = 360;
					imageAttr[2] = 500;
					int QScore  = fingerJNI.TCFP_GetQualityScore(grey_bmpdata_buffer, grey_bmpdata_buffer.length, imageAttr);
					Log.e("TC","StartRegistTempletThread QScore = " + QScore);
					nfiqValue = QScore;
					if(QScore <= FPConfig.getQualitythreshold()) {
						// The first passing frame after the start only advances the counter and is
						// not enrolled.
						if (ignorelatestimage <= 0) {
							ignorelatestimage ++;
						} else {
							if (isPressing) {
								mhandler.sendEmptyMessage(-10);
							}else {
								isPressing = true;
								int result = fingerJNI.TCFP_FeatureExtract(feature, grey_bmpdata_buffer, grey_bmpdata_buffer.length, imageAttr);
								// A failed extraction still falls through to post 0 and -10 below,
								// the same messages as an accepted press that is not the last.
								if (result >= 0) {
									savefeature(feature, result);
								}
								// After the third saved press, 0 and 1 are posted before the merge
								// runs, and the loop stops whether or not the merge succeeds.
								if (regTimes == 3) {
									
									mhandler.sendEmptyMessage(0);
									mhandler.sendEmptyMessage(1);
									int len = fingerJNI.TCFP_FeatureTempletExtract(feature0, feature1, feature2, feature);
									if(len > 0){
										System.arraycopy(feature, 0, feature_templet, 0, len);
									}else{
										mhandler.sendEmptyMessage(-1);
									}
									isworking = false;
								}else {
									// The same -10 covers a held finger and a finished non-final
									// press.
									mhandler.sendEmptyMessage(0);
									mhandler.sendEmptyMessage(-10);
								}
							}
						}
					}
					else { //number is too high
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isPressing = false;
						mhandler.sendEmptyMessage(10);
						
						if(outoftime_count++ < 60){
							continue;
						}
						else{
							isworking = false;
							mhandler.sendEmptyMessage(-13);
							break;
						}
					}
				}
			}
		}).start();
		return 0;
	}
	/**
	 * On success this stops after the second passing frame and posts no message; the result is
	 * left in feature. Thirty-one rejected frames, failed extractions included, end it with -13.
	 * Exceptions are printed and the loop goes on.
	 */
	public int StartCompareFeatureThread() {
		isworking = true;
		ignorelatestimage = 0;
		outoftime_count=0;
		new Thread(new Runnable() {
			public void run() {
				while (isworking) {
					try {
						fingerJNI.TCFP_ImageExtract(grey_bmp_buffer, grey_bmpdata_buffer);
						int[] imageAttr = new int[3];
						imageAttr[0] = 256;
						imageAttr[1] = 360;
						imageAttr[2] = 500;
						int QScore  = fingerJNI.TCFP_GetQualityScore(grey_bmpdata_buffer, grey_bmpdata_buffer.length, imageAttr);
						Log.e("TC","StartCompareFeatureThread QScore = " + QScore);
						nfiqValue = QScore;
						// Extraction also runs on the skipped first frame, and the second frame
						// overwrites it; a frame whose extraction fails counts as rejected.
						if(QScore <= FPConfig.getQualitythreshold()
								&& fingerJNI.TCFP_FeatureExtract(feature, grey_bmpdata_buffer, grey_bmpdata_buffer.length, imageAttr) >= 0) {
							if (ignorelatestimage <= 0) {
								ignorelatestimage ++;
							} else {
								// isworking turning false marks the end both here and on timeout;
								// only the timeout also posts -13.
								isworking = false;
								
								break;
							}
						}
						else
						{
							if(outoftime_count++ < 30)
								continue;
							else
							{ 
								isworking = false;
								mhandler.sendEmptyMessage(-13);
								break;
							}
						}
					} catch(Exception ex) {
						// An exception skips the rest of the pass without counting it as rejected,
						// so the timeout does not advance.
						ex.printStackTrace();
					}
				}
			}
		}).start();
		return 0;
	}
	
	/**
	 * Writes the bytes to the first /sdcard/teso/teso<i>.bmp that does not yet exist, counting i
	 * from 0, so earlier files are never overwritten. The directory is made with mkdir, one level
	 * only. An I/O error is printed and ends the attempt.
	 */
	private void savebitmap(byte[] bitmap) {
		try {
			int i = 0;
			while (true) {
				String filename = "/sdcard/teso/";
				File file = new File(filename);
				if (!file.exists()) {
					file.mkdir();
				}
				filename = "/sdcard/teso/teso" + i + ".bmp";
				file = new File(filename);
				if (!file.exists()) {
					FileOutputStream fileos = new FileOutputStream(filename);
					fileos.write(bitmap);
					fileos.flush();
					fileos.close();
					break;
				}
				i++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Turns the first len bytes into two-digit lowercase hex, each preceded by a space, so {0x0A,
	 * (byte)0xFF} with len 2 gives " 0a ff". hexStr2Bytes reads that back because it trims and
	 * strips spaces. A len above buffer.length throws ArrayIndexOutOfBoundsException.
	 */
	public static String bytesToHexString(byte[] buffer, int len) {
        String h = "";
 
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF maps negative bytes to 0 to 255, so (byte)0xFF prints as ff rather
            // than ffffffff.
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + " " + temp;
        }
 
        return h;
 
    }
}
