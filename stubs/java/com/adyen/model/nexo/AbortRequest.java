// Stand-in for the Adyen Java API library (not served): the nexo abort request (it has no answer of its own).
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AbortRequest {
    private MessageReference messageReference;
    private String abortReason;
}
