// Stand-in for the Adyen Java API library (not served): the body of a Terminal API request.
package com.adyen.model.terminal;

import com.adyen.model.nexo.SaleToPOIRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TerminalAPIRequest {
    private SaleToPOIRequest saleToPOIRequest;
}
