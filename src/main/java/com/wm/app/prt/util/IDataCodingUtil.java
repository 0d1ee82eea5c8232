/*
 * Turns objects into serialized bytes and back, and adds a Base64 text layer on top. The text
 * methods call the byte methods, so a failure in serialization, deserialization or Base64 decoding
 * comes back as the same coded exception. Any object passed in must be serializable, including
 * everything it references.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Encodes documents and other objects for storage and transport with Java serialization. The text
 * form is the serialized bytes in Base64. Failures throw ProcessException with EXC_CODING.
 */
public final class IDataCodingUtil
{
    private IDataCodingUtil()
    {
    }

    public static byte[] binEncode(IData data) throws ProcessException
    {
        // Only delegates, so the document and every value it holds must be serializable.
        return wrappedBinEncode(data);
    }

    public static byte[] wrappedBinEncode(Object obj) throws ProcessException
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing before toByteArray flushes the block data that ObjectOutputStream buffers;
            // reading the bytes earlier could give a truncated stream.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_CODING, e.getMessage());
        }
    }

    public static Object wrappedBinDecode(byte[] bytes) throws ProcessException
    {
        try {
            // An empty array fails while the stream header is read and is wrapped below.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                // The inner finally closes the stream even when readObject fails.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_CODING, e.getMessage());
        }
    }

    /**
     * A null object gives null.
     */
    public static String wrappedXmlEncode(Object obj) throws ProcessException
    {
        if (obj == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(wrappedBinEncode(obj));
    }

    /**
     * A null text gives null.
     */
    public static Object wrappedXmlDecode(String text) throws ProcessException
    {
        if (text == null) {
            return null;
        }
        try {
            // Trimming drops whitespace around the text, such as a trailing newline, which the
            // basic decoder would reject.
            return wrappedBinDecode(Base64.getDecoder().decode(text.trim()));
        } catch (IllegalArgumentException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_CODING, e.getMessage());
        }
    }
}
