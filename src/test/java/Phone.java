import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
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
 * resizable device, record stores in memory, and CMIDlet loaded by MicroEmulator's MIDlet class
 * loader (which reroutes the game's resource lookups), so the tests reach the game's classes
 * through reflection. Keys go in through the canvas; the screen comes out as an image.
 */
final class Phone {
	static final List<String> requests = new ArrayList<String>();
	private static DisplayComponent display;
	private static ClassLoader loader;

	/** Starts CMIDlet once for the test class's JVM, extra arguments first, and waits for the first frames. */
	static synchronized void start(String... extra) {
		if (loader != null) {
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
		List<String> args = new ArrayList<String>(Arrays.asList(extra));
		String[] words = { "--rms", "memory", "--device",
				"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "CMIDlet" };
		for (String word : words) {
			args.add(word);
		}
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		emulator.initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		frames(5);
	}

	/**
	 * Starts the phone, answers the sound question with off, skips the intro and waits until the
	 * main menu's title animation is over and it takes keys.
	 */
	static void mainMenu() {
		start();
		waitScene(1, 10000);
		key(-7);
		key(53);
		waitScene(2, 3000);
		while (num("GameScreens", "introFrame") != 6) {
			frames(1);
		}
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
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		frames(4);
		display.keyReleased(code);
		frames(3);
	}

	/** Waits up to ms for the scene, and returns the scene then. */
	static int waitScene(int scene, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (num("GameContext", "currentScene") != scene && System.currentTimeMillis() < end) {
			frames(1);
		}
		return num("GameContext", "currentScene");
	}

	/** A class of the game, as the phone loaded it. */
	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** A static field of a game class. */
	static Object get(String cls, String name) {
		try {
			return field(type(cls), name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of a game object. */
	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A static number or boolean (true is 1) of a game class. */
	static int num(String cls, String name) {
		Object v = get(cls, name);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	static void set(String cls, String name, Object value) {
		try {
			field(type(cls), name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of a game object, or a static one when target is a class name. */
	static Object call(Object target, String name, Object... args) {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		Object self = target instanceof String ? null : target;
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(self, args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** The last frame the phone drew. */
	static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}
}
