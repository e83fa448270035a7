// Stand-in for the Adyen Java API library (not served): the nexo header of every message.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageHeader {
    private String protocolVersion;
    private MessageClassType messageClass;
    private MessageCategoryType messageCategory;
    private MessageType messageType;
    private String serviceID;
    private String saleID;
    private String POIID;
}
