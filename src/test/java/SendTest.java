/*
 * Composes a card to a number and sends it by MMS through the connection that writes each message
 * into the outbox. It checks the address, subject, part types and part bytes, and that the number
 * and draft are cleared. With the size limit lowered to 100 bytes, the same path must end in the
 * too-big status, with no second message written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class SendTest {
    /**
     * Walks from the menu through the card screens into the form, entering the number and then the
     * text. Each waitForScreen holds the next key presses until the screen they act on is showing.
     * Screen 24 is where the send outcome is shown.
     */
    private static void compose(Phone phone, String number, String text) throws Exception {
        phone.press(Phone.FIRE);
        phone.waitForScreen(4);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitForScreen(8);
        phone.press(Phone.FIRE);
        phone.enter(number);
        phone.press(Phone.FIRE);
        phone.enter(text);
        phone.press(Phone.FIRE);
        phone.waitForScreen(24);
    }

    @Test
    public void sendsTheCardByMmsAndSaysSoOrThatItIsTooBig() throws Exception {
        Phone phone = new Phone().start(Phone.DATA);
        phone.waitForScreen(1);
        compose(phone, "0701234567", "Grattis på dagen!");
        CardCanvas status = phone.canvas();
        Properties sent = phone.sent(1);
        assertEquals("mms://0701234567", sent.getProperty("address"));
        assertEquals("Grattis på födelsedagen", sent.getProperty("subject"));
        assertEquals("text/plain", sent.getProperty("part0.mimeType"));
        assertEquals("image/gif", sent.getProperty("part1.mimeType"));
        File message = new File(phone.outbox, "1");
        assertArrayEquals("Grattis på dagen!".getBytes("UTF-8"), Files.readAllBytes(new File(message, "part0").toPath()));
        // The GIF part must equal the card's file byte for byte, the file that fetchImage.php
        // serves from the data folder.
        assertArrayEquals(Files.readAllBytes(new File(Phone.DATA, "201/176_256colour.gif").toPath()),
                Files.readAllBytes(new File(message, "part1").toPath()));
        assertEquals(status.strings[32], Phone.get(status, "statusText"));
        assertEquals("", status.recipientNumber);
        assertEquals("", status.draftText);

        // addMessagePart reads mms.sizelimit on every call, so this applies to the next message.
        // Its text and image cannot fit in 100 bytes.
        System.setProperty("mms.sizelimit", "100");
        // FIRE on the status screen returns to screen 1, where compose starts.
        phone.press(Phone.FIRE);
        phone.waitForScreen(1);
        compose(phone, "0701234567", "Grattis!");
        assertEquals(status.strings[23], Phone.get(status, "statusText"));
        // The size error stops the send, so no second message may exist.
        assertNull(phone.sent(2));
    }
}
