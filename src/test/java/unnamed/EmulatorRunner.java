/*
 * Runs each test class as a copy loaded through MicroEmulator's MIDletClassLoader, after a
 * headless emulator context has been set up once per JVM. The constructor calls load, which starts
 * the emulator, builds the loader and hands JUnit the reloaded class. Test code and game code
 * therefore share the class loader and resource lookup that a MIDlet gets.
 * MIDletResourceLoader.classLoader is static and is set in both load and run, so resources follow
 * whichever runner is running.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class inside a headless MicroEmulator (large device, record stores in memory), with
 * the test and the game classes loaded through the emulator's MIDlet class loader, as the emulator
 * loads the game: resources are then found the way the game asks for them.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

	/**
	 * Set on the first startEmulator call; later calls return at once.
	 */
	private static boolean emulatorStarted;
	public EmulatorRunner(Class<?> testClass) throws InitializationError {
		super(load(testClass));
	}

	public void run(RunNotifier notifier) {
		// Each runner's load also sets this static, so it is set again here to this class's loader
		// before its tests run.
		MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
		super.run(notifier);
	}

	private static Class<?> load(Class<?> testClass) throws InitializationError {
		startEmulator();
		try {
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.setDelegationType("delegating");
			MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
				// JUnit, the emulator itself and the JDK's generated accessors stay with the test's
				// own class loader.
				public boolean classLoadByParent(String name) {
					// Loaded a second time by this loader, these classes would be distinct types.
					// JUnit would then not recognise its own annotations or the assertion errors
					// the tests throw.
					return super.classLoadByParent(name) || name.startsWith("org.junit.")
							|| name.startsWith("junit.") || name.startsWith("org.hamcrest.")
							|| name.startsWith("org.microemu.") || name.startsWith("jdk.") || name.startsWith("sun.");
				}
			};
			loader.configure(config, false);
			// The locations of Startup and of the test class are added, so game and test classes
			// are loaded by this loader and not by its parent.
			loader.addClassURL("cyrotor.gykd.system.Startup");
			loader.addClassURL(testClass.getName());
			loader.disableClassPreporcessing(Injected.class);
			MIDletResourceLoader.classLoader = loader;
			// JUnit builds the tests from this reloaded class, not from testClass.
			return loader.loadClass(testClass.getName());
		} catch (Exception e) {
			// Any failure while setting up the loader is reported as an initialization error of
			// the class.
			throw new InitializationError(e);
		}
	}

	private static synchronized void startEmulator() {
		if (emulatorStarted) {
			return;
		}
		emulatorStarted = true;
		// A no-UI display component with J2SE input, display and fonts, enough for the game to
		// paint into images without a window.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources resolve through this class's own class loader, that is, the test class
				// path.
				return EmulatorRunner.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// Platform requests are always refused.
				return false;
			}
		};
		Common emulator = new Common(context);
		// Record stores live in memory, so they last only as long as this JVM. The large device's
		// descriptor is used, with the default device as the DeviceEntry.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
				"org/microemu/device/large/device.xml")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}
}
