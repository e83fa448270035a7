// Stand-in for the Adyen Java API library (not served): the nexo reachability of an acquirer host.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HostStatus {
    private String acquirerID;
    private Boolean isReachableFlag;
}
