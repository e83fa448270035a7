// Stand-in for the Adyen Java API library (not served): the Terminal API over the LAN. It
// serialises a request with TerminalAPIGsonBuilder, protects it with the SecurityKey
// (TerminalMessageProtection), posts it to <terminal endpoint>/nexo, then checks and opens the reply.
// An empty reply (an abort has none) gives null; an HTTP error becomes an ApiException with its body.
package com.adyen.service;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.constants.ApiConstants;
import com.adyen.httpclient.HTTPClientException;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.exception.ApiException;
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.GeneralSecurityException;
import java.util.Collections;

public class TerminalLocalAPI {
    private final Client client;
    private final SecurityKey securityKey;
    private final Gson gson = TerminalAPIGsonBuilder.create();

    public TerminalLocalAPI(Client client, SecurityKey securityKey) {
        this.client = client;
        this.securityKey = securityKey;
    }

    public TerminalAPIResponse request(TerminalAPIRequest request) throws Exception {
        JsonObject message = gson.toJsonTree(request).getAsJsonObject().getAsJsonObject("SaleToPOIRequest");
        JsonObject envelope = new JsonObject();
        envelope.add("SaleToPOIRequest", TerminalMessageProtection.protect(message, securityKey));

        Config config = client.getConfig();
        String reply;
        try {
            reply = client.getHttpClient().request(config.getTerminalApiLocalEndpoint() + "/nexo", envelope.toString(), config, true,
                    null, ApiConstants.HttpMethod.POST, Collections.singletonMap("Content-Type", "application/json"));
        } catch (HTTPClientException e) {
            ApiException apiException = new ApiException(e.getMessage(), e.getCode());
            apiException.setResponseBody(e.getResponseBody());
            throw apiException;
        }
        if (reply == null || reply.trim().isEmpty()) return null;

        JsonObject opened = TerminalMessageProtection.open(
                JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("SaleToPOIResponse"), securityKey);
        String serviceId = request.getSaleToPOIRequest().getMessageHeader().getServiceID();
        JsonObject header = opened.getAsJsonObject("MessageHeader");
        if (header == null || !header.has("ServiceID") || !header.get("ServiceID").getAsString().equals(serviceId)) {
            throw new GeneralSecurityException("reply does not answer service " + serviceId);
        }
        JsonObject response = new JsonObject();
        response.add("SaleToPOIResponse", opened);
        return gson.fromJson(response, TerminalAPIResponse.class);
    }
}
