/*
 * Drives FingerPreview under Robolectric against the reader that Reader attaches and feeds through
 * the frames file, recording each code it posts to a main-looper handler in codes. Each test
 * writes frames and attaches a device, then builds and Inits a preview. It then starts one capture
 * thread and pumps the looper with await until isworking drops or an awaited code arrives. Finally
 * it checks the code sequence and FingerPreview's static buffers. The helpers clear codes after
 * setup, so each assertion sees only the codes its capture thread posted.
 */
package com.ralvovan.fingerprint;

import static com.ralvovan.fingerprint.Reader.BLANK;
import static com.ralvovan.fingerprint.Reader.await;
import static com.ralvovan.fingerprint.Reader.finger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerPreviewTest {
	private final List<Integer> codes = new ArrayList<>();
	/**
	 * Messages reach handleMessage only when await idles the main looper, so codes is filled on
	 * the test thread between polls.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			codes.add(msg.what);
		}
	};

	/** A reader attached and opened on these frames, with the codes posted so far cleared. */
	private FingerPreview open(byte[]... frames) throws Exception {
		Reader.write(frames);
		Reader.attach(0x1234, 0x64AB);
		FingerPreview preview = new FingerPreview(RuntimeEnvironment.getApplication(), handler);
		preview.Init();
		// The constructor and Init post two codes between them; open waits for both and clears
		// them.
		await(() -> codes.size() == 2);
		codes.clear();
		return preview;
	}

	/**
	 * Scores two features; a feature matched against itself scores 1000, as
	 * livePreviewPostsEachFrameUntilStopped shows.
	 */
	private static int match(byte[] fea, byte[] fea0) {
		return new FingerJNI().TCFP_FeatureMatch(fea, fea.length, fea0, fea0.length);
	}

	private FingerPreview enrol(byte[]... frames) throws Exception {
		FingerPreview preview = open(frames);
		preview.StartRegistTempletThread();
		// isworking turning false marks the end of the enrolment thread.
		await(() -> !preview.isworking);
		return preview;
	}

	@Test
	public void hexHelpersKeepEveryByte() {
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		// The round trip covers all 256 byte values, negative ones included, and a non-hex digit
		// such as g makes parsing throw.
		assertArrayEquals(bytes, FingerPreview.hexStr2Bytes(FingerPreview.bytesToHexString(bytes, bytes.length)));
		assertThrows(NumberFormatException.class, () -> FingerPreview.hexStr2Bytes("0g"));
	}

	private int postedOnCreate() throws Exception {
		codes.clear();
		new FingerPreview(RuntimeEnvironment.getApplication(), handler);
		await(() -> !codes.isEmpty());
		return codes.get(0);
	}

	@Test
	public void readerIsFoundByProductOrVendorId() throws Exception {
		// -3 means no matching reader was found. Vendor 0x1234 with product 0x5678 matches neither
		// id, while product 0x64AB alone or vendor 0x735F alone gives 3.
		assertEquals(-3, postedOnCreate());
		Reader.attach(0x1234, 0x5678); // each attach replaces the device before it
		assertEquals(-3, postedOnCreate());
		Reader.attach(0x1234, 0x64AB);
		assertEquals(3, postedOnCreate());
		Reader.attach(0x735F, 0x5678);
		assertEquals(3, postedOnCreate());
	}

	@Test
	public void initOpensTheReaderOnlyWithFrames() throws Exception {
		FingerPreview preview = open(BLANK);
		// Once the frames file is deleted, Init fails with a negative code; writing frames again
		// lets it return 0.
		new File(System.getenv("TCFP_FRAMES")).delete();
		assertTrue(preview.Init() < 0);
		Reader.write(BLANK);
		assertEquals(0, preview.Init());
		await(() -> codes.size() == 2);
		assertEquals(Arrays.asList(-3, 3), codes);
	}

	@Test
	public void livePreviewPostsEachFrameUntilStopped() throws Exception {
		byte[] frame = finger(1, 90);
		FingerPreview preview = open(frame, frame);
		// Zeroing feature first means the closing self-match proves the loop wrote a feature of
		// its own.
		Arrays.fill(FingerPreview.feature, (byte) 0);
		preview.StartExtractFeatureAndImageThread();
		await(() -> codes.size() >= 3);
		// The loop stops on this flag; two sleep-and-idle rounds then confirm that no more codes
		// arrive.
		preview.isworking = false;
		Thread.sleep(200);
		await(() -> true);
		int posted = codes.size();
		Thread.sleep(200);
		await(() -> true);
		assertEquals(posted, codes.size());
		assertTrue(codes.stream().allMatch(code -> code == 0));
		// the last frames were blank: a white BMP, scored worst, with the finger's feature kept
		assertEquals('B', FingerPreview.grey_bmp_buffer[0]);
		assertEquals('M', FingerPreview.grey_bmp_buffer[1]);
		assertEquals(-1, FingerPreview.grey_bmp_buffer[FingerPreview.grey_bmp_buffer.length - 1]);
		assertEquals(FPConfig.NFIQ_POOR, FingerPreview.nfiqValue);
		assertEquals(1000, match(FingerPreview.feature, FingerPreview.feature)); // not blank nor cleared
	}

	/** The finger on the top 8 of 18 block rows: it passes the quality check, but too little shows for a feature. */
	private static byte[] partial(byte[] frame) {
		byte[] partial = BLANK.clone();
		// This copies 160 pixel rows of 256 bytes; at 20 rows per block, 360 rows make 18 blocks,
		// so 160 rows cover the top 8.
		System.arraycopy(frame, 0, partial, 0, 160 * Reader.WIDTH);
		return partial;
	}

	@Test
	public void enrolmentTakesThreePressesOfOneFinger() throws Exception {
		byte[] frame = finger(1, 90);
		enrol(frame, partial(frame), BLANK, frame, BLANK, frame, BLANK, frame);
		// 101 and 102 follow the first two presses kept, and the closing 1 ends a successful
		// enrolment.
		assertEquals(Arrays.asList(0, -10, 10, 101, 0, -10, 10, 102, 0, -10, 10, 0, 1), codes);
		assertTrue(match(FingerPreview.feature_templet, FingerPreview.feature0) >= 900);

		codes.clear();
		enrol(frame, finger(1, 90), BLANK, finger(2, 90), BLANK, finger(3, 90));
		// With a different finger on each press, the sequence ends in -1 after the 1, and the
		// score stays below what one finger gives.
		assertEquals(Arrays.asList(101, 0, -10, 10, 102, 0, -10, 10, 0, 1, -1), codes);
	}

	@Test
	public void enrolmentRejectsAHeldFingerAndEndsWithoutPresses() throws Exception {
		byte[] frame = finger(1, 90);
		enrol(frame, frame, frame);
		await(() -> codes.contains(-13));
		List<Integer> expected = new ArrayList<>(Arrays.asList(101, 0, -10, -10));
		// A finger that is never lifted yields 10 on each frame, 61 times here, until -13 ends the
		// run.
		expected.addAll(Collections.nCopies(61, 10));
		expected.add(-13);
		assertEquals(expected, codes);
	}

	private FingerPreview capture(FingerPreview preview, byte[]... frames) throws Exception {
		Reader.write(frames);
		preview.Init();
		// Init posts 3 once the reader is open; that code is cleared so the comparison thread's
		// codes stand alone.
		await(() -> codes.contains(3));
		codes.clear();
		preview.StartCompareFeatureThread();
		await(() -> !preview.isworking);
		return preview;
	}

	@Test
	public void verificationPassesOnlyTheEnrolledFinger() throws Exception {
		byte[] frame = finger(1, 90);
		FingerPreview preview = enrol(frame, frame, BLANK, frame, BLANK, frame);
		int threshold = FPConfig.getCompareScorethreshold();
		capture(preview, BLANK, frame, frame);
		assertTrue(match(FingerPreview.feature, FingerPreview.feature_templet) >= threshold);
		capture(preview, finger(2, 90), finger(2, 90));
		assertTrue(match(FingerPreview.feature, FingerPreview.feature_templet) < threshold);
		capture(preview, partial(frame), partial(frame));
		await(() -> codes.contains(-13));
		// Partial frames pass the quality check but yield no feature, so -13 is the only code.
		assertEquals(Arrays.asList(-13), codes);
	}

	@Test
	public void qualityThresholdDecidesWhichFramesCount() throws Exception {
		byte[] faint = finger(1, 40);
		// open() writes no frames here; capture writes them. Ridges of depth 40 rate NFIQ_GOOD.
		FingerPreview preview = capture(open(), faint, faint);
		assertEquals(FPConfig.NFIQ_GOOD, FingerPreview.nfiqValue);
		try {
			FPConfig.setQualitythreshold(FPConfig.NFIQ_VERY_GOOD);
			capture(preview, faint, faint);
			await(() -> codes.contains(-13));
		} finally {
			// The threshold lives in FPConfig, so it is restored even on failure to keep later
			// tests at NFIQ_GOOD.
			FPConfig.setQualitythreshold(FPConfig.NFIQ_GOOD);
		}
	}
}
