package com.ralvovan.fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: enrol a made finger, verify it, then another finger, on Robolectric as the
 * Android host and the stand-in reader of stubs/imageproc.c. Run it with
 * mvn -B test -Dtest=FingerprintExample
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {
	@Test
	public void run() throws Exception {
		Reader.attach(0x1234, 0x64AB);
		byte[] finger = Reader.finger(1, 90), lift = Reader.BLANK, other = Reader.finger(2, 90);
		// the first press lasts two frames, as the first good frame is skipped; then two captures
		Reader.write(finger, finger, lift, finger, lift, finger, finger, finger, other, other);

		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("code " + msg.what);
			}
		};
		FingerPreview preview = new FingerPreview(RuntimeEnvironment.getApplication(), handler);
		preview.Init();
		preview.StartRegistTempletThread();
		Reader.await(() -> !preview.isworking);
		System.out.println("template" + FingerPreview.bytesToHexString(FingerPreview.feature_templet,
				FingerPreview.feature_templet.length));

		for (String capture : new String[] {"same finger", "another finger"}) {
			preview.StartCompareFeatureThread();
			Reader.await(() -> !preview.isworking);
			int score = preview.fingerJNI.TCFP_FeatureMatch(FingerPreview.feature, FingerPreview.feature.length,
					FingerPreview.feature_templet, FingerPreview.feature_templet.length);
			System.out.println(capture + ": score " + score + ", "
					+ (score >= FPConfig.getCompareScorethreshold() ? "reaches" : "is below") + " the threshold");
		}

		preview.fingerJNI.TCFP_UnInit();
		int[] length = new int[1];
		byte[] version = new byte[64];
		preview.fingerJNI.TCFP_Version(0, length, version);
		System.out.println("version " + new String(version, 0, length[0], "US-ASCII"));
	}
}
