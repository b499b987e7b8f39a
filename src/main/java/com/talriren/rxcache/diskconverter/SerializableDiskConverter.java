/*
 * Stores cache values with Java object serialization: writer returns false when the value is not
 * Serializable or the write fails, and load returns null when the read fails.
 */
package com.talriren.rxcache.diskconverter;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Java serialization: the value must be Serializable.
 */
public class SerializableDiskConverter implements IDiskConverter {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T load(InputStream source, Type type) {
        try {
            // The type argument is not used; the class recorded in the stream decides the object
            // returned.
            return (T) new ObjectInputStream(source).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean writer(OutputStream sink, Object data) {
        if (!(data instanceof Serializable)) {
            return false;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(sink);
            out.writeObject(data);
            // Neither stream is closed here, so the caller keeps ownership of sink.
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
