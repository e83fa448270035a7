/*
 * Converts a response's PrivateData element to and from PrivateDataResponse through
 * DefaultPrivateDataConverter's static helpers, so both PrivateData types share one wire format.
 */
package eu.elnerex.mapi.core.api.response.result.privateData.convert;

import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;

import hidden.org.simpleframework.xml.convert.Converter;
import hidden.org.simpleframework.xml.stream.InputNode;
import hidden.org.simpleframework.xml.stream.OutputNode;

/**
 * Reads and writes a response's PrivateData element as DefaultPrivateDataConverter does.
 */
public class PrivateDataResponseConverter implements Converter<PrivateDataResponse> {

    @Override
    public PrivateDataResponse read(InputNode node) throws Exception {
        // Attributes are read before child elements, so a child named like an attribute overwrites
        // that attribute's value.
        return new PrivateDataResponse(DefaultPrivateDataConverter.readValues(node));
    }

    @Override
    public void write(OutputNode node, PrivateDataResponse value) throws Exception {
        DefaultPrivateDataConverter.writeValues(node, value.values());
    }
}
