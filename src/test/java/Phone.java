import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MicroEmulator phone without a window, as its Headless starter sets it up: the 240x320
 * resizable device, record stores in memory, and CMIDlet loaded by the test's own class loader so
 * the tests see the game's statics. Keys go in through the canvas; the screen comes out as an image.
 */
final class Phone {
	static final List<String> requests = new ArrayList<String>();
	private static DisplayComponent display;

	/** Starts CMIDlet once for the whole test run and waits for the first frames. */
	static synchronized void start() {
		if (CMIDlet.instance != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}
		};
		display = context.getDisplayComponent();
		Common emulator = new Common(context);
		List<String> args = new ArrayList<String>();
		String[] words = { "--usesystemclassloader", "--rms", "memory", "--device",
				"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "CMIDlet" };
		for (String word : words) {
			args.add(word);
		}
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		emulator.initMIDlet(true);
		frames(5);
	}

	/** Lets the game's own loop run about n frames (70 ms each). */
	static void frames(int n) {
		try {
			Thread.sleep(n * 80L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Presses and releases a key as the phone reports it (negative codes are the game keys). */
	static void key(int code) {
		CMIDlet.gameCanvas.keyPressed(code);
		frames(2);
		CMIDlet.gameCanvas.keyReleased(code);
		frames(2);
	}

	/** Waits up to ms for the scene, and returns the scene then. */
	static int waitScene(int scene, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (GameContext.currentScene != scene && System.currentTimeMillis() < end) {
			frames(1);
		}
		return GameContext.currentScene;
	}

	/** The last frame the phone drew. */
	static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}
}
