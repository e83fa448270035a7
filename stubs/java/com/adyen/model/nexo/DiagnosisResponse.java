// Stand-in for the Adyen Java API library (not served): the nexo answer to a diagnosis request.
package com.adyen.model.nexo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DiagnosisResponse {
    private Response response;
    private POIStatus POIStatus;
    private List<HostStatus> hostStatus;
}
