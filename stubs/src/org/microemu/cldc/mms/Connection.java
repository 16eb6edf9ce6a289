package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's MMS sender, which MicroEmulator lacks: MicroEmulator opens an mms://
 * address through this class. Like a phone it keeps each message it sends, here as a numbered
 * folder of the outbox (system property mms.outbox, default "outbox"): message.properties holds the
 * address, the subject and each part's MIME type, content id, content location and encoding, and
 * part0, part1, ... hold the parts' bytes. A part that would take the message past mms.sizelimit
 * bytes (default 300 KB, as phones of the time took) is refused with SizeExceededException.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        this.address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!MULTIPART_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only " + MULTIPART_MESSAGE + " messages are sent");
        }
        Mms message = new Mms();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        MultipartMessage mms = (MultipartMessage) message;
        File outbox = new File(System.getProperty("mms.outbox", "outbox"));
        synchronized (Connection.class) {
            outbox.mkdirs();
            File folder = new File(outbox, String.valueOf(outbox.list().length + 1));
            folder.mkdir();
            Properties headers = new Properties();
            headers.setProperty("address", mms.getAddress());
            headers.setProperty("subject", mms.getSubject());
            MessagePart[] parts = mms.getMessageParts();
            for (int i = 0; i < parts.length; i++) {
                put(headers, "part" + i + ".mimeType", parts[i].getMIMEType());
                put(headers, "part" + i + ".contentId", parts[i].getContentID());
                put(headers, "part" + i + ".contentLocation", parts[i].getContentLocation());
                put(headers, "part" + i + ".encoding", parts[i].getEncoding());
                Files.write(new File(folder, "part" + i).toPath(), parts[i].getContent());
            }
            OutputStream out = new FileOutputStream(new File(folder, "message.properties"));
            try {
                headers.store(out, "sent to " + mms.getAddress());
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }

    private static void put(Properties headers, String key, String value) {
        if (value != null) {
            headers.setProperty(key, value);
        }
    }

    /** The message a phone builds: its parts may not add up past the size limit. */
    private static final class Mms implements MultipartMessage {
        private final Vector parts = new Vector();
        private String address;
        private String subject;
        private int size;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] copy = new MessagePart[parts.size()];
            parts.copyInto(copy);
            return copy;
        }

        public void addMessagePart(MessagePart part) throws SizeExceededException {
            int limit = Integer.getInteger("mms.sizelimit", 300 * 1024).intValue();
            if (size + part.getLength() > limit) {
                throw new SizeExceededException("the message would pass " + limit + " bytes");
            }
            size += part.getLength();
            parts.addElement(part);
        }
    }
}
