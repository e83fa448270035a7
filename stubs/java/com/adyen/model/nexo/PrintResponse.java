// Stand-in for the Adyen Java API library (not served): the nexo answer to a print request.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrintResponse {
    private Response response;
    private DocumentQualifierType documentQualifier;
}
