// Stand-in for the Adyen Java API library (not served): the nexo reference to an earlier message.
package com.adyen.model.nexo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageReference {
    private MessageCategoryType messageCategory;
    private String saleID;
    private String serviceID;
}
