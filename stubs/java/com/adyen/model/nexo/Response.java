// Stand-in for the Adyen Java API library (not served): the nexo outcome of a service.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Response {
    private String result;
    private String errorCondition;
    private String additionalResponse;
}
