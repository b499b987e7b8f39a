package com.talriren.rxcache.diskconverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Turns a cached value into bytes on disk and back.
 */
public interface IDiskConverter {

    /** The value read from the stream, or null when it can't be read as the given type */
    <T> T load(InputStream source, Type type);

    /** Writes the value; false when it can't be written */
    boolean writer(OutputStream sink, Object data);
}
