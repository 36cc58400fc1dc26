package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game on MicroEmulator's default device (176x220), headless and in-process, the way
 * org.microemu.app.Headless sets it up: lcdui fonts and images, RMS in memory, app properties
 * from the MIDlet attributes the build writes to target/midlet.mf.
 */
final class Host {
    /**
     * A non-null rms means the emulator is booted; boot then returns at once, once per JVM.
     */
    private static MemoryRecordStoreManager rms;

    private Host() {
    }

    /** A fresh first start: no record stores, a new Main and MainCanvas (no canvas thread). */
    static MainCanvas start() {
        boot();
        // Stores are deleted on every start, so each test begins as a first install.
        rms.deleteStores();
        // Main is constructed while a thread MIDlet context is set, and the context is cleared
        // afterwards so later code on this thread does not see it.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Main midlet;
        try {
            midlet = new Main();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.setCurrentMIDlet(midlet);
        MainCanvas canvas = new MainCanvas();
        Main.start(midlet, canvas);
        return canvas;
    }

    /** A fresh start played through intro, sound prompt (Yes), splash and loading to the main menu. */
    static MainCanvas toMainMenu() {
        MainCanvas c = start();
        tick(c, 1000);
        press(c, -5);
        press(c, -5);
        // 6000 ms must cover the splash and loading; the assertion fails if this no longer ends at
        // the main menu, state 1.
        tick(c, 6000);
        org.junit.Assert.assertEquals(1, state());
        return c;
    }

    /** Whether the game has ended its MIDlet through Device.exit. */
    static boolean exited() {
        try {
            // Reads MicroEmulator's private MIDlet field, so this depends on that class keeping
            // the field name.
            java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(field(Device.class, "midlet"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Advances the game by ms, in 50 ms frames. */
    static void tick(MainCanvas c, int ms) {
        // A time that is not a multiple of 50 rounds up: 120 runs 3 frames, which is 150 ms.
        for (int t = 0; t < ms; t += 50) {
            c.tick(50);
        }
    }

    static void press(MainCanvas c, int keyCode) {
        // The release follows at once, with no frame in between.
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
    }

    /** The screen the canvas shows now. */
    static Screen screen(MainCanvas c) {
        return (Screen) field(c, "current");
    }

    /** The state Settings shows now. */
    static int state() {
        return ((Integer) field(GameState.menus, "currentState")).intValue();
    }

    /** Reads a private field of target, or a static one when target is a Class. */
    static Object field(Object target, String name) {
        // getDeclaredField does not search superclasses, so the field must be declared on the
        // exact class of target.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // A null receiver reads a static field.
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * synchronized so tests running on several threads boot the emulator only once.
     */
    private static synchronized void boot() {
        if (rms != null) {
            return;
        }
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
                return Host.class.getResourceAsStream(name);
            }

            // Platform requests are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            Common emulator = new Common(context) {
                {
                    // Runs before initParams, so the MIDlet attributes are there when the device
                    // starts. The build must have written this file first, or boot fails.
                    InputStream in = new FileInputStream("target/midlet.mf");
                    try {
                        jad.read(in);
                    } finally {
                        in.close();
                    }
                }
            };
            MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
            emulator.setRecordStoreManager(stores);
            emulator.initParams(new ArrayList<Object>(), new DeviceEntry("Default device", null,
                    DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            // Set only after init succeeds, so a failed boot is tried again on the next call.
            rms = stores;
        } catch (Exception e) {
            throw new IllegalStateException("MicroEmulator did not start", e);
        }
    }
}
