/*
 * Developer test hooks: each static call wraps its work in a lambda handed to e0.a, and most post
 * a fixed command name with a JSON payload through k0. The one result, the list of linked function
 * registrations, returns through a callback run inside e0.b.
 */
package com.prinevia.api.v5;

import androidx.ExplicitUqs.C;
import androidx.ExplicitUqs.D;
import androidx.ExplicitUqs.e0;
import androidx.ExplicitUqs.k0;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDefendDeveloper {

    public interface RegisteredLinkedFunctionsCallback {
        void onGetRegisteredLinkedFunctions(List<ZLinkedFunctionRegistrationV2> list);
    }

    public static void mitigateSimulatedThreats() {
        e0.a(() -> ((k0) k0.a()).b("com.prinevia.api.internal.remove_simulated_threats", "{}"));
    }

    public static void setRuleLevel(ZDefendRuleLevel ruleLevel) {
        // Only BETA sends "beta"; PRODUCTION and null both send "production".
        e0.a(() -> D.d(ruleLevel == ZDefendRuleLevel.BETA ? "beta" : "production"));
    }

    public static void simulateTestThreat(int type, JSONObject forensics) {
        try {
            // Type 3 with no forensics sends {"legacyThreatId":3}. Forensics are embedded as a
            // JSON string, not a nested object, and a JSONException skips the send silently.
            JSONObject data = new JSONObject();
            data.put("legacyThreatId", type);
            if (forensics != null) {
                data.put("forensicJson", forensics.toString());
            }
            e0.a(() -> {
                C handle = k0.a();
                String json = data.toString();
                ((k0) handle).b("com.prinevia.api.internal.simulate_threat", json);
            });
        } catch (JSONException e) {
        }
    }

    public enum ZDefendRuleLevel {
        BETA,
        PRODUCTION
    }

    public void getRegisteredLinkedFunctions(RegisteredLinkedFunctionsCallback callback) {
        e0.a(() -> {
            List functions = ZLinkedFunctionRegistrationV2.getRegistrations();
            e0.b(() -> callback.onGetRegisteredLinkedFunctions(functions));
        });
    }
}
