package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Root;
import hidden.org.simpleframework.xml.Text;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An amount as OPI writes it: the value as text, the currency code and, in a reconciliation, the
 * card circuit, payment type and number of payments it totals.
 */
@Root(name = "TotalAmount")
@Getter
@Setter
@Accessors(fluent = true)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TotalAmount {

    @Text
    private BigDecimal amount;

    @Attribute(name = "Currency", required = false)
    private String currency;

    @Attribute(name = "CardCircuit", required = false)
    private String cardCircuit;

    @Attribute(name = "PaymentType", required = false)
    private String paymentType;

    @Attribute(name = "NumberPayments", required = false)
    private Integer numberPayments;
}
