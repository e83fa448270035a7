/*
 * Stores private data as an ordered map from element or attribute name to its string value and
 * reads it back through typed getters. The builder collects values to send, skipping nulls, and
 * build() hands its map to the constructor, which copies it. Getters parse on each call: lists are
 * split from one string, flags go through Boolean.valueOf, and an absent name gives null rather
 * than an empty list or false.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.ConfigData;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.ToString;

/**
 * A PrivateData element read or written as its named values: each attribute and each child
 * element of the element, by name, in order.
 */
@ToString
public class DefaultPrivateData implements PrivateData {

    private final Map<String, String> values;

    public DefaultPrivateData(Map<String, String> values) {
        // Copying into a LinkedHashMap keeps the source's iteration order and detaches this object
        // from later changes to that map; a null map throws NullPointerException.
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, String> values() {
        // Returns a read-only view, so callers cannot change the stored values through it.
        return Collections.unmodifiableMap(values);
    }

    public String value(String name) {
        return values.get(name);
    }

    public static DefaultPrivateDataBuilder builder() {
        return new DefaultPrivateDataBuilder();
    }

    private List<String> list(String name, String separator) {
        String value = values.get(name);
        // split takes a regular expression and drops trailing empty strings, so a,b, gives [a, b];
        // the list from Arrays.asList is fixed-size.
        return value == null ? null : Arrays.asList(value.split(separator));
    }

    private Boolean flag(String name) {
        String value = values.get(name);
        // Boolean.valueOf gives true only for the text true in any case, so yes or 1 give false.
        return value == null ? null : Boolean.valueOf(value);
    }

    public String type() {
        return values.get("type");
    }

    public List<String> oamServerApplications() {
        return list("oamServerApplications", ",");
    }

    public CardCircuitCollection cardCircuitCollection() {
        List<String> circuits = list("cardCircuitCollection", ",");
        return circuits == null ? null : new CardCircuitCollection(circuits);
    }

    public RequestTypes requestTypes() {
        List<String> types = list("requestTypes", ",");
        // Unknown names are dropped, not kept as null, so CardPayment,Foo,GetStatus gives
        // [CARD_PAYMENT, GET_STATUS]; matching is exact, so GetStatus with a leading space is
        // dropped too.
        return types == null ? null : new RequestTypes(types.stream().map(RequestType::findByValue)
                .filter(Objects::nonNull).collect(Collectors.toList()));
    }

    public Boolean cashbackPossible() {
        return flag("cashbackPossible");
    }

    public ConfigData configData() {
        String data = values.get("configData");
        return data == null ? null : new ConfigData(data);
    }

    public String passwordLevel() {
        // The value is returned raw; PasswordLevel.findByValue and PasswordCheck.findByValue can
        // map these strings to their enums, giving null for unmatched text.
        return values.get("passwordLevel");
    }

    public String passwordCheck() {
        return values.get("passwordCheck");
    }

    public Boolean merchantReferenceNumber() {
        return flag("merchantReferenceNumber");
    }

    public Boolean regularCustomer() {
        return flag("regularCustomer");
    }

    /** Receipt lines, one a line of the element's text. */
    public List<String> customerReceipt() {
        // Splits on each newline character, so text of three lines gives three entries.
        return list("customerReceipt", "\n");
    }

    public List<String> merchantReceipt() {
        return list("merchantReceipt", "\n");
    }

    public List<String> accounts() {
        return list("accounts", ",");
    }

    /** The card circuits a terminal accepts. */
    public static class CardCircuitCollection {
        public final List<String> cardCircuits;

        CardCircuitCollection(List<String> cardCircuits) {
            this.cardCircuits = cardCircuits;
        }
    }

    /** The request types a terminal serves. */
    public static class RequestTypes {
        /**
         * Holds only the names that RequestType.findByValue recognises.
         */
        public final List<RequestType> requestTypes;

        RequestTypes(List<RequestType> requestTypes) {
            this.requestTypes = requestTypes;
        }
    }

    /** Private data to send, element by element, in the order given. */
    public static class DefaultPrivateDataBuilder {
        private final Map<String, String> values = new LinkedHashMap<>();

        private DefaultPrivateDataBuilder put(String name, Object value) {
            // Null values are skipped so unset elements stay absent; a repeated name replaces the
            // value but keeps its first position, as LinkedHashMap does.
            if (value != null) {
                values.put(name, value.toString());
            }
            return this;
        }

        public DefaultPrivateDataBuilder callTMS(String v) { return put("callTMS", v); }
        public DefaultPrivateDataBuilder factorySettings(String v) { return put("factorySettings", v); }
        public DefaultPrivateDataBuilder type(String v) { return put("type", v); }
        /**
         * Takes an Object and stores its toString(), so PasswordLevel.MERCHANT is stored as
         * Merchant, its wire value.
         */
        public DefaultPrivateDataBuilder passwordLevel(Object v) { return put("passwordLevel", v); }
        public DefaultPrivateDataBuilder merchantEmailAddress(String v) { return put("merchantEmailAddress", v); }
        public DefaultPrivateDataBuilder receiptMode(String v) { return put("receiptMode", v); }
        public DefaultPrivateDataBuilder reducedTaxAmount(Object v) { return put("reducedTaxAmount", v); }
        public DefaultPrivateDataBuilder prepaidCard(String v) { return put("prepaidCard", v); }
        public DefaultPrivateDataBuilder serialNumber(String v) { return put("serialNumber", v); }

        public DefaultPrivateData build() {
            // The constructor copies the map, so later builder calls do not change instances
            // already built.
            return new DefaultPrivateData(values);
        }
    }
}
