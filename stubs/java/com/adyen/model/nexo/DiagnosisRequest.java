// Stand-in for the Adyen Java API library (not served): the nexo diagnosis request.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DiagnosisRequest {
    private String POIID;
    private Boolean hostDiagnosisFlag;
}
