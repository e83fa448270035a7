// Stand-in for the Adyen Java API library (not served): the body of a Terminal API response.
package com.adyen.model.terminal;

import com.adyen.model.nexo.SaleToPOIResponse;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TerminalAPIResponse {
    private SaleToPOIResponse saleToPOIResponse;
}
