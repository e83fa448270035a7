/*
 * Carries point-of-sale data for a request as a Simple XML element, with Lombok generating
 * getters, setters, a builder and both constructors.
 */
package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class POSData {

    /**
     * Builder.Default makes the builder set this field too, to the local time at build, precise to
     * the second and without a zone.
     */
    @Builder.Default
    @Element(name = "POSTimeStamp", required = false)
    private String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

    /**
     * A primitive, so it is false when never set, unlike the nullable fullReport Boolean.
     */
    @Element(name = "UsePreselectedCard", required = false)
    private boolean usePreSelectedCard;

    @Element(name = "TipAmount", required = false)
    private BigDecimal tipAmount;

    @Element(name = "CashBackAmount", required = false)
    private BigDecimal cashBackAmount;

    @Element(name = "MerchantReference", required = false)
    private String merchantReference;

    /**
     * LanguageCode and FullReport go on the POSData element as attributes, while the other fields
     * become child elements.
     */
    @Attribute(name = "LanguageCode", required = false)
    private String languageCode;

    @Attribute(name = "FullReport", required = false)
    private Boolean fullReport;

    @Override
    public String toString() {
        // Prints only the timestamp and the preselected-card flag, leaving out the amounts, the
        // merchant reference, the language and the report flag.
        return "POSData{timestamp=" + timestamp + ", usePreselectedCard=" + usePreSelectedCard + "}";
    }

}
