// Stand-in for the Adyen Java API library (not served): the nexo state of the terminal.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class POIStatus {
    private String globalStatus;
}
