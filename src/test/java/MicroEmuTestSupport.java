/*
 * Sets up a headless emulator for the tests and offers a polling wait. init builds an emulator
 * context with a display component that has no UI, J2SE input, display and font managers, and
 * resource loading from the test classpath. It then installs a device and an in-memory record
 * store manager and makes an empty MIDlet current. await checks a condition every 20 ms and fails
 * once ten seconds have passed.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Wires the emulator's device, display and in-memory record stores once per test JVM. */
final class MicroEmuTestSupport {
	/**
	 * Set only after the whole setup succeeds, so an exception partway through lets a later init
	 * call try again.
	 */
	private static boolean done;

	static synchronized void init() throws Exception {
		if (done)
			return;
		final NoUiDisplayComponent dc = new NoUiDisplayComponent();
		EmulatorContext ctx = new EmulatorContext() {
			private final InputMethod im = new J2SEInputMethod();
			private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			private final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// Resource names are looked up on the test classpath through this class, so game data
			// files must be packaged there.
			public InputStream getResourceAsStream(String name) {
				return MicroEmuTestSupport.class.getResourceAsStream(name);
			}
			// Every platform request is refused.
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(ctx);
		// The device is created through the test class loader from the emulator's default device
		// location.
		emulator.setDevice(DeviceImpl.create(ctx, MicroEmuTestSupport.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		// Record stores live only in memory, so saved games last no longer than this JVM.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		// Image.createImage(String) resolves names through the current MIDlet's class.
		MIDletBridge.setCurrentMIDlet(new MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean u) {}
		});
		MIDletBridge.setThreadMIDletContext(null);
		done = true;
	}

	/** Polls until cond holds, for up to 10 s. */
	static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// The deadline is ten seconds from the first call, and the condition is polled every 20 ms
		// until then.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	private MicroEmuTestSupport() {}
}
