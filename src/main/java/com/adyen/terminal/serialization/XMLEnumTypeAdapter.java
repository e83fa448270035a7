/*
 * Gson type adapter that writes enums as their XML enum values and reads them back. On write, a
 * constant whose field carries @XmlEnumValue is written as that annotation's value, otherwise as
 * its name; null or non-enum values become JSON null. On read, any public method named fromValue
 * on the configured class is tried first, with Enum.valueOf as the fallback, and reflection
 * failures surface as IOException.
 */
package com.adyen.terminal.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.xml.bind.annotation.XmlEnumValue;

public class XMLEnumTypeAdapter<T>
    extends TypeAdapter<T>
{
	/**
	 * Raw class used for both the fromValue lookup and Enum.valueOf, so it must be the enum type
	 * being read.
	 */
	private final Class clazz;

	public XMLEnumTypeAdapter(Class clazz)
	{
		this.clazz = clazz;
	}

	@Override
	public void write(JsonWriter out, T value)
	throws IOException
	{
		if ((value != null) && value.getClass().isEnum()) {
            Enum enumValue = (Enum) value;
			try {
                // Enum constants are public static fields, so getField(name) reaches the
                // constant's declaration and its annotation.
                if (enumValue.getClass().getField(enumValue.name()).getAnnotation(XmlEnumValue.class) != null) {
                    out.value(enumValue.getClass().getField(enumValue.name()).getAnnotation(XmlEnumValue.class).value());
                } else {
                    out.value(enumValue.name());
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            out.nullValue();
        }
	}

	@Override
	public T read(JsonReader in)
	throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String value = in.nextString();
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            T fromValue = null;
            // Each public method named fromValue is invoked as static with the one string
            // argument; if none exists or it returns null, the name lookup runs instead, so "FOO"
            // resolves to constant FOO and an unknown string throws, wrapped as IOException.
            for (Method m : clazz.getMethods()) {
                if ("fromValue".equals(m.getName())) {
                    fromValue = (T) m.invoke(null, value);
                }
            }
            if (fromValue == null) {
                return (T) Enum.valueOf(clazz, value);
            } else {
                return fromValue;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

}
