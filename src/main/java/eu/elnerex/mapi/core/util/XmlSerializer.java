/*
 * Converts objects to and from XML text using a single Simple XML Persister. The constructor sets
 * the StAX factory system properties, binds converters for the two private-data types, and builds
 * a matcher with enum transforms. It combines these with a UTF-8 XML declaration into the
 * persister that serialize and deserialize share. serialize writes to a byte buffer, decodes it as
 * UTF-8 and strips empty self-closing elements; deserialize reads in non-strict mode. Callers can
 * use the lazily created shared instance from instance() or construct their own, since the
 * constructor is public.
 */
package eu.elnerex.mapi.core.util;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.api.response.result.DeviceTarget;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.convert.DefaultPrivateDataConverter;
import eu.elnerex.mapi.core.api.response.result.privateData.convert.PrivateDataResponseConverter;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.requests.ResultState;

import hidden.org.simpleframework.xml.convert.Registry;
import hidden.org.simpleframework.xml.convert.RegistryStrategy;
import hidden.org.simpleframework.xml.core.Persister;
import hidden.org.simpleframework.xml.stream.Format;
import hidden.org.simpleframework.xml.transform.Matcher;
import hidden.org.simpleframework.xml.transform.Transform;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class XmlSerializer {
    /**
     * Shared serializer, built on the first call to instance() and reused by every later call.
     */
    private static XmlSerializer instance;
    private final Persister persister;
    private Matcher matcher;

    public static XmlSerializer instance() {
        if (instance == null) {
            instance = new XmlSerializer();
        }
        return instance;
    }

    public XmlSerializer() {
        Registry registry = new Registry();
        RegistryStrategy registryStrategy = new RegistryStrategy(registry);
        // These system properties are set process-wide under the "hidden." prefixed keys before
        // the persister is built, so any other code reading the same keys sees the Woodstox
        // factory classes.
        System.setProperty("hidden.javax.xml.stream.XMLInputFactory", "hidden.com.ctc.wstx.stax.WstxInputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLOutputFactory", "hidden.com.ctc.wstx.stax.WstxOutputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLEventFactory", "hidden.com.ctc.wstx.evt.WstxEventFactory");

        try {
            // RegistryStrategy routes these two types to their converters. A bind failure is
            // rethrown unchecked, so construction fails instead of yielding a persister without
            // the bindings.
            registry.bind(PrivateDataResponse.class, PrivateDataResponseConverter.class);
            registry.bind(DefaultPrivateData.class, DefaultPrivateDataConverter.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The matcher returns a transform only for the five enum types listed. For every other
        // class, including other enums, it returns null, which leaves that class to the
        // persister's default handling.
        matcher = new Matcher() {
            @Override
            public Transform match(Class aClass) {
                if (aClass.isEnum()) {
                    if (aClass.equals(RequestType.class)) {
                        return new RequestTypeTransform(aClass);
                    } else if (aClass.equals(ResultState.class)) {
                        return new StatusTransform(aClass);
                    } else if (aClass.equals(Result.class)) {
                        return new StateTransformer(aClass);
                    } else if (aClass.equals(CardCircuit.class)) {
                        return new CardCircuitTransform(aClass);
                    } else if (aClass.equals(DeviceTarget.class)) {
                        return new OutDeviceTargetTransform(aClass);
                    }
                }

                return null;
            }
        };
        // The Format's prolog string is written at the start of every serialized document.
        persister = new Persister(
                registryStrategy,
                matcher,
                new Format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
        );
    }

    public String serialize(Object object) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            persister.write(object, os);
        } catch (Exception e) {
            MPALogging.log("Unable to serialize input: " + object);
            throw new RuntimeException(e);
        }

        try {
            // The regex drops self-closing elements that have an alphanumeric name and no
            // attributes. For example, "<a><b/><c>1</c></a>" becomes "<a><c>1</c></a>". "<b
            // x=\"1\"/>" is kept, because only whitespace may sit between the name and "/>".
            return new String(os.toByteArray(), "UTF-8").replaceAll("<[A-Za-z0-9]+?\\s*?\\/>", "");
        } catch (UnsupportedEncodingException e) {
            MPALogging.log("Unable to encode input " + object + " using UTF-8");
            throw new RuntimeException(e);
        }
    }

    public <T> T deserialize(String value, Class<T> type) {
        try {
            // The false flag selects non-strict reading, so elements or attributes in the XML with
            // no matching field are ignored instead of failing the read.
            return persister.read(type, value, false);
        } catch (Exception e) {
            MPALogging.log("Unable to deserialize input: " + value + " to type " + type.getSimpleName());
            throw new RuntimeException(e);
        }
    }

    /**
     * Exposes the same matcher the persister uses, so other code can apply identical enum
     * mappings.
     */
    public Matcher matcher() {
        return matcher;
    }

    /**
     * read scans the enum class's constants for one whose toString equals the text exactly, and
     * returns null when none match. write emits toString, so values round-trip as long as the
     * toString values are distinct. The other transforms below follow the same pattern.
     */
    private class StateTransformer implements Transform<Result> {
        private final Class type;

        public StateTransformer(Class type) {
            this.type = type;
        }

        @Override
        public Result read(String s) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(s)) {
                    return (Result) o;
                }
            }
            return null;
        }

        @Override
        public String write(Result o) throws Exception {
            return o.toString();
        }
    }

    /**
     * Maps DeviceTarget constants by exact toString match; unknown text reads as null.
     */
    private class OutDeviceTargetTransform implements Transform<DeviceTarget> {
        private final Class type;

        public OutDeviceTargetTransform(Class type) {
            this.type = type;
        }

        @Override
        public DeviceTarget read(String s) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(s)) {
                    return (DeviceTarget) o;
                }
            }
            return null;
        }

        @Override
        public String write(DeviceTarget o) throws Exception {
            return o.toString();
        }
    }

    /**
     * Unlike the other transforms, read matches case-insensitively, so text in any letter case
     * selects the constant. write still emits toString unchanged.
     */
    private class CardCircuitTransform implements Transform<CardCircuit> {
        private final Class type;

        public CardCircuitTransform(Class type) {
            this.type = type;
        }

        @Override
        public CardCircuit read(String s) {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equalsIgnoreCase(s)) {
                    return (CardCircuit) o;
                }
            }
            return null;
        }

        @Override
        public String write(CardCircuit o) {
            return o.toString();
        }
    }

    /**
     * Maps ResultState constants by exact toString match; unknown text reads as null.
     */
    private class StatusTransform implements Transform<ResultState> {
        private final Class type;

        public StatusTransform(Class type) {
            this.type = type;
        }

        @Override
        public ResultState read(String s) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(s)) {
                    return (ResultState) o;
                }
            }
            return null;
        }

        @Override
        public String write(ResultState o) throws Exception {
            return o.toString();
        }
    }

    /**
     * Maps RequestType constants by exact toString match; unknown text reads as null.
     */
    private class RequestTypeTransform implements Transform<RequestType> {
        private final Class type;

        public RequestTypeTransform(Class type) {
            this.type = type;
        }

        @Override
        public RequestType read(String s) throws Exception {
            for (Object o : type.getEnumConstants()) {
                if (o.toString().equals(s)) {
                    return (RequestType) o;
                }
            }
            return null;
        }

        @Override
        public String write(RequestType o) throws Exception {
            return o.toString();
        }
    }
}
