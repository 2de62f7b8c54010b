/*
 * Writes a temporary descriptor with a Force-Locale attribute and starts the emulator from it
 * while the device reports en-US, checking that the French strings load.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class LocaleTest {
    @Test
    public void forceLocaleIsTriedBeforeTheDeviceLocale() throws Exception {
        File descriptor = File.createTempFile("forced", ".jad");
        descriptor.deleteOnExit();
        FileWriter out = new FileWriter(descriptor);
        out.write("MIDlet-1: Fairies, , MIDletController\nMIDlet-Name: Fairies\nMIDlet-Vendor: The developers\n"
                + "MIDlet-Version: 1.0.0\nForce-Locale: fr-BE\n");
        out.close();
        System.setProperty("microedition.locale", "en-US");
        Phone.start(descriptor.getPath());
        assertEquals("fr0", Strings.strings[0]);
        // String 127 carries the descriptor's MIDlet-Version after its own text.
        assertEquals("fr1271.0.0", Strings.strings[127]);
    }
}
