/*
 * Registers POST routes on the AndroidAsync HTTP server that drive the CCV terminal through
 * CCVTerminal.instance. Each handler first passes the request to ServerManager's shared request
 * callback, then parses the JSON body where one is needed and calls the terminal. It sends the
 * JSON result when the terminal's callback delivers it, so the HTTP response stays open until the
 * terminal answers.
 */
package com.alrivik.terminal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import ccv.CCVTerminal;

import com.alrivik.utils.ServerManager;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.json.JSONObject;

/**
 * The CCV terminal's routes on the local server. Each answers with the JSON that CCVTerminal's
 * callback hands back; a body that can't be read is answered with 400.
 */
public class CCVHttpServerHandler {

    private static final String JSON = "application/json; charset=utf-8";

    /**
     * A missing body becomes an empty object, so a required field then fails with a JSONException,
     * which the routes answer with 400. toString works both for a body that arrived as parsed JSON
     * and for one that arrived as text.
     */
    private static JSONObject body(AsyncHttpServerRequest request) throws Exception {
        Object body = request.getBody() == null ? null : request.getBody().get();
        return body == null ? new JSONObject() : new JSONObject(body.toString());
    }

    private static void answer(AsyncHttpServerResponse response, JSONObject result) {
        // No status code is set here, so a terminal result goes out with the server's default
        // status, and any terminal-side failure shows only inside the JSON.
        response.send(JSON, result.toString());
    }

    public static void createRestApis(AsyncHttpServer server) {
        // Body: {"amount": 12.34, "currency": "EUR"}
        server.post("/ccv-payment", (request, response) -> {
            // Called before parsing on every route, so the shared callback sees each request,
            // including those answered with 400.
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject body = body(request);
                // getDouble throws when amount is missing or not a number, which gives 400. For
                // example, {"amount": 12.34} becomes payment(12.34, "EUR"), because currency
                // defaults to EUR when absent.
                CCVTerminal.instance.payment(body.getDouble("amount"), body.optString("currency", "EUR"), r -> answer(response, r));
            } catch (Exception e) {
                // Catches errors from parsing the body or from the call itself and answers 400
                // with the message text; a null message is sent as "null".
                response.code(400).send(String.valueOf(e.getMessage()));
            }
        });

        server.post("/ccv-refund", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                JSONObject body = body(request);
                CCVTerminal.instance.refund(body.getDouble("amount"), body.optString("currency", "EUR"), r -> answer(response, r));
            } catch (Exception e) {
                response.code(400).send(String.valueOf(e.getMessage()));
            }
        });

        server.post("/ccv-cancel", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            // No body is read, so this route and /ccv-status never answer 400.
            CCVTerminal.instance.cancel(r -> answer(response, r));
        });

        server.post("/ccv-status", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            CCVTerminal.instance.status(r -> answer(response, r));
        });

        // Body: {"data": "<base64 of a PNG or other image>"}
        server.post("/ccv-print-bitmap", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                byte[] image = Base64.decode(body(request).getString("data"), Base64.DEFAULT);
                // decodeByteArray returns null for bytes it can't decode, and that null is turned
                // into an exception so the 400 path handles it. Invalid base64 already throws
                // IllegalArgumentException in decode.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) {
                    throw new IllegalArgumentException("data is no image");
                }
                CCVTerminal.instance.printBmp(bitmap, r -> answer(response, r));
            } catch (Exception e) {
                response.code(400).send(String.valueOf(e.getMessage()));
            }
        });
    }
}
