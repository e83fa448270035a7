// Stand-in for the Adyen Java API library (not served): the nexo document to print.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrintOutput {
    private DocumentQualifierType documentQualifier;
    private ResponseModeType responseMode;
    private OutputContent outputContent;
}
