// Stand-in for the Adyen Java API library (not served): the nexo content to print.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OutputContent {
    private OutputFormatType outputFormat;
    private byte[] outputXHTML;
}
