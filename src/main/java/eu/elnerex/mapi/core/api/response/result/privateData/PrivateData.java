package eu.elnerex.mapi.core.api.response.result.privateData;

/**
 * The PrivateData element of an OPI request or response.
 */
public interface PrivateData {
}
