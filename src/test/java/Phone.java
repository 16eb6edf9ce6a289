import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import cardservice.CardService;

/**
 * Test helper: the MIDlet as MicroEmulator starts it from its JAD settings, headless in this JVM
 * (one MIDlet a JVM), served by the card-service stand-in on a free port, with the MMS stand-in's
 * outbox in a folder of its own. Keys go in as a user presses them.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final File DATA = new File("stubs/data");

    final File folder;
    final File outbox;
    final int port;
    CardService service;

    Phone() throws Exception {
        folder = Files.createTempDirectory("phone").toFile();
        outbox = new File(folder, "outbox");
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
    }

    /**
     * The stand-in's data, copied once into this phone's folder; each pair of strings replaces
     * text of its catalogue.txt (which the service reads anew for every request).
     */
    File data(String... replacements) throws Exception {
        File copy = new File(folder, "data");
        if (!copy.exists()) {
            for (Path file : Files.walk(DATA.toPath()).toArray(Path[]::new)) {
                Files.copy(file, copy.toPath().resolve(DATA.toPath().relativize(file)));
            }
        }
        Path catalogue = new File(copy, "catalogue.txt").toPath();
        String text = new String(Files.readAllBytes(catalogue), "UTF-8");
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(catalogue, text.getBytes("UTF-8"));
        return copy;
    }

    /** Starts the card service on data and the MIDlet with these JAD settings before its own. */
    Phone start(File data, String... settings) throws Exception {
        service = new CardService(data, port);
        launch(new String[0], settings);
        return this;
    }

    void launch(String[] emulatorArguments, String... settings) throws Exception {
        File jad = new File(folder, "greeting-cards.jad");
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        List<String> lines = new ArrayList<String>(Arrays.asList(settings));
        lines.addAll(Arrays.asList("MIDlet-1: Greeting Cards,,MainApplication", "MIDlet-Name: Greeting Cards",
                "MIDlet-Vendor: Greeting Cards", "MIDlet-Version: 1.5.1", "URL: http://localhost:" + port,
                "BURL: http://127.0.0.1:" + port, "CID: 67"));
        List<String> keys = new ArrayList<String>();
        for (String line : lines) {
            String key = line.substring(0, line.indexOf(':'));
            if (!keys.contains(key)) {
                keys.add(key);
                out.write(line + "\n");
            }
        }
        out.close();
        System.setProperty("mms.outbox", outbox.getPath());
        List<String> arguments = new ArrayList<String>(Arrays.asList(emulatorArguments));
        arguments.addAll(Arrays.asList("--rms", "memory", "--appclassloader", "system", "MainApplication",
                "--propertiesjad", jad.getPath()));
        Headless.main(arguments.toArray(new String[0]));
    }

    /** The MIDlet, or null when the phone shows something else (its launcher, once it left). */
    static MainApplication midlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof MainApplication ? (MainApplication) midlet : null;
    }

    /** Starts the MIDlet again, as a user does after leaving it, with the same record stores. */
    void restart() throws Exception {
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
    }

    CardCanvas canvas() throws Exception {
        return (CardCanvas) get(midlet(), "menu");
    }

    Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The value of a field of the MIDlet's own code, as its screens read it. */
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits up to 30 seconds for the screen the MIDlet is on, as CardCanvas numbers them. */
    void waitForScreen(final int screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return canvas().screenState == screen && current() == canvas();
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                MainApplication midlet = midlet();
                throw new AssertionError("waited 30 s in vain, the phone showing "
                        + (midlet == null ? "its launcher" : "screen " + ((CardCanvas) get(midlet, "menu")).screenState));
            }
            Thread.sleep(50);
        }
    }

    /**
     * A key pressed and held for a moment, then released. On the MIDlet's canvas it waits first for
     * a turn of the canvas's frame loop, which reads the keys (it starts 1.5 s after the canvas
     * comes back from a form).
     */
    void press(int key) throws Exception {
        if (midlet() != null && current() == canvas()) {
            waitForFrame();
        }
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = null;
        for (Object each : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) each).getKeyCode() == key) {
                button = (J2SEButton) each;
            }
        }
        keys.buttonPressed(button, '\0');
        Thread.sleep(150);
        keys.buttonReleased(button, '\0');
        Thread.sleep(100);
    }

    /** Waits for a turn of the canvas's frame loop that starts from now: the frame before it is painted. */
    void waitForFrame() throws Exception {
        final long now = System.currentTimeMillis();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Long) get(canvas(), "lastFrameTime") > now;
            }
        });
    }

    /** Types text into the form the MIDlet shows and confirms it with Ok, on the right soft key. */
    void enter(String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form;
            }
        });
        ((TextField) ((Form) current()).get(0)).setString(text);
        press(RIGHT_SOFT);
    }

    /**
     * A copy of what the phone's screen shows now, a whole frame: the display paints straight into
     * this image, and the MIDlet's canvas paints holding its own lock.
     */
    static BufferedImage screen() throws Exception {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        MainApplication midlet = midlet();
        synchronized (midlet == null ? Phone.class : get(midlet, "menu")) {
            copy.getGraphics().drawImage(screen, 0, 0, null);
        }
        return copy;
    }

    /** Whether the phone's screen shows a pixel of that colour. */
    static boolean shows(int rgb) throws Exception {
        BufferedImage screen = screen();
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The headers of the n-th message in the outbox (parts in files beside it), or null. */
    Properties sent(int n) throws Exception {
        File headers = new File(new File(outbox, "" + n), "message.properties");
        if (!headers.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(headers);
        properties.load(in);
        in.close();
        return properties;
    }

    /** The keys (the first UTF string) of the records of a record store, in record order. */
    static List<String> keys(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, true);
        List<String> keys = new ArrayList<String>();
        for (int id = 1; id < records.getNextRecordID(); id++) {
            try {
                keys.add(new DataInputStream(new ByteArrayInputStream(records.getRecord(id))).readUTF());
            } catch (InvalidRecordIDException deleted) {
                continue;
            }
        }
        records.closeRecordStore();
        return keys;
    }

    /** Text the MIDlet mapped to its bitmap font's glyphs, as the screen shows it. */
    String text(Object mapped) throws Exception {
        String charset = (String) get(canvas(), "charset");
        StringBuilder text = new StringBuilder();
        for (char c : ((String) mapped).toCharArray()) {
            text.append(c == ' ' || c == '\n' ? c : charset.charAt(c - 33));
        }
        return text.toString();
    }

    /** How many requests the card service has had whose path and query hold text. */
    int asked(String text) {
        int count = 0;
        synchronized (service.requests) {
            for (String request : service.requests) {
                count += request.contains(text) ? 1 : 0;
            }
        }
        return count;
    }
}
