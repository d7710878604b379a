/*
 * Converts objects to and from text in two ways: Java serialization wrapped in Base64, or JSON
 * through the bundled fastjson. The Base64 pair mostly swallows failures and returns sentinel
 * values instead of throwing.
 */
package com.rallato.client.javaclient.util;

import com.rallato.client.dependencies.com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class Serializer {
    /**
     * A non-serializable object raises IllegalArgumentException. Any other IOException leaves ret
     * null, so the method returns the literal string "null".
     */
    public static String serialize(final Object o) {
        byte[] ret = null;
        try (
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
        ) {
            oos.writeObject(o);
            ret = bos.toByteArray();
        } catch (final NotSerializableException nse) {
            throw new IllegalArgumentException(nse);
        } catch (final IOException e) {
        }
        if(ret != null && ret.length > 0){
            return Base64.getEncoder().encodeToString(ret);
        }
        return "null";
    }

    /**
     * Returns null when the data is null, is not valid Base64, decodes to zero bytes, or cannot be
     * read back as an object, for example when a class is not found.
     */
    public static Object deserialize(final String data) {
        Object o = null;
        byte[] bytes = null;
        if (data != null) {
            try {
                bytes = Base64.getDecoder().decode(data);
            } catch (final Exception e) {
            }
            if(bytes != null && bytes.length > 0){
                try (
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                ) {
                    o = ois.readObject();
                } catch (final Exception e1) {
                }
            }
        }
        return o;
    }

    /**
     * The JSON pair delegates straight to fastjson, and unlike the Base64 pair it lets that
     * library's exceptions propagate.
     */
    public static String serializeJson(final Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T deserializeJson(final String json, final Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
