// Stand-in for the Adyen Java API library (not served): the Gson for Terminal API messages:
// nexo names (UpperCamelCase fields), enums through XMLEnumTypeAdapter, timestamps as xsd:dateTime,
// bytes as base64.
package com.adyen.terminal.serialization;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Base64;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class TerminalAPIGsonBuilder {
    private TerminalAPIGsonBuilder() {}

    public static Gson create() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapterFactory(new TypeAdapterFactory() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                        Class<? super T> raw = type.getRawType();
                        return raw.isEnum() ? (TypeAdapter<T>) new XMLEnumTypeAdapter<T>(raw) : null;
                    }
                })
                .registerTypeHierarchyAdapter(XMLGregorianCalendar.class, new TypeAdapter<XMLGregorianCalendar>() {
                    @Override
                    public void write(JsonWriter out, XMLGregorianCalendar value) throws IOException {
                        out.value(value.toXMLFormat());
                    }

                    @Override
                    public XMLGregorianCalendar read(JsonReader in) throws IOException {
                        try {
                            return DatatypeFactory.newInstance().newXMLGregorianCalendar(in.nextString());
                        } catch (DatatypeConfigurationException | IllegalArgumentException e) {
                            throw new IOException(e);
                        }
                    }
                }.nullSafe())
                .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                    @Override
                    public void write(JsonWriter out, byte[] value) throws IOException {
                        out.value(Base64.getEncoder().encodeToString(value));
                    }

                    @Override
                    public byte[] read(JsonReader in) throws IOException {
                        return Base64.getDecoder().decode(in.nextString());
                    }
                }.nullSafe())
                .create();
    }
}
