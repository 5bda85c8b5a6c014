package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Reads and writes the messages nodes exchange through the {@code /rpc}
 * transport. Only the classes of this program, of the JDK's data types and of
 * Hibernate's collections are read; anything else is refused, so a request
 * cannot make the reader create arbitrary objects.
 */
public final class MessageSerialization {

    /** The classes a message may contain. */
    public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
        "maxdepth=64;maxarray=1000000;"
            + "de.prinonor.powerfolder.**;"
            + "java.lang.*;java.util.*;java.util.concurrent.*;java.util.concurrent.atomic.*;"
            + "java.math.*;java.sql.*;java.time.*;java.io.*;"
            + "org.hibernate.collection.*;"
            + "!*");

    private MessageSerialization() {
    }

    /** @return the messages read from the stream. */
    public static Message[] readMessages(InputStream in) throws IOException,
        ClassNotFoundException
    {
        try (ObjectInputStream oin = createInputStream(in)) {
            return (Message[]) oin.readObject();
        }
    }

    /** Writes the messages to the stream. */
    public static void writeMessages(OutputStream out, Message... messages) throws IOException {
        try (ObjectOutputStream oout = new ObjectOutputStream(out)) {
            oout.writeObject(messages);
        }
    }

    /** @return an object stream that reads only the classes a message may contain. */
    public static ObjectInputStream createInputStream(InputStream in) throws IOException {
        ObjectInputStream oin = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                try {
                    return Class.forName(desc.getName(), false,
                        MessageSerialization.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        oin.setObjectInputFilter(FILTER);
        return oin;
    }
}
