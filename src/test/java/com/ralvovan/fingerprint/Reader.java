package com.ralvovan.fingerprint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The stand-in reader of stubs/imageproc.c as the tests and the example drive it: attaching it,
 * writing made frames to the TCFP_FRAMES file, and waiting for the capture loops.
 */
final class Reader {
	static final int WIDTH = 256, HEIGHT = 360;
	static final byte[] BLANK = new byte[WIDTH * HEIGHT];
	static {
		Arrays.fill(BLANK, (byte) 255);
	}

	/** A finger: ridges of the given depth over a broad pattern that each finger has its own. */
	static byte[] finger(int finger, int depth) {
		byte[] frame = new byte[WIDTH * HEIGHT];
		double angle = finger * 1.3, period = 20 + 9 * finger;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				double broad = 30 * Math.sin((x * Math.cos(angle) + y * Math.sin(angle)) / period);
				frame[y * WIDTH + x] = (byte) Math.round(128 + broad + depth * Math.sin((x + 0.3 * y) / 2));
			}
		}
		return frame;
	}

	static void write(byte[]... frames) throws IOException {
		try (FileOutputStream out = new FileOutputStream(System.getenv("TCFP_FRAMES"))) {
			for (byte[] frame : frames) {
				out.write(frame);
			}
		}
	}

	static void attach(int vendorId, int productId) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
				null, null, "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
				.addOrUpdateUsbDevice(device, true);
	}

	/** Hands the main looper the codes posted until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
