// Stand-in for the Adyen Java API library (not served): the nexo print request.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrintRequest {
    private PrintOutput printOutput;
}
