/*
 * Unit checks for the helpers in the ccv package. Utils.money scales an amount string to its
 * currency's minor digits and refuses unknown codes. Utils.parsePaymentResult and
 * createExceptionResult turn results and exceptions into JSONObjects. OutputFormatter frames
 * ticket text in a box and writes it through a line sink. Payment.checkAmountNotNullAndPositive
 * flags payments whose type needs an amount but has none or a non-positive one. Each test builds
 * its own values, so none depends on another's state.
 */
package ccv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ccv.formatters.OutputFormatter;
import ccv.utils.Utils;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentCard;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the CCV jobs rest on: money, results as JSON, ticket lines, the amount check. */
public class CcvUtilsTest {

    @Test
    public void moneyTakesTheCurrencysDecimals() {
        Money eur = Utils.money("12.5", "EUR");
        // 12.5 gains a trailing zero because EUR has two minor digits. BigDecimal.equals compares
        // scale, so 12.5 would fail here.
        assertEquals(new BigDecimal("12.50"), eur.value());
        assertEquals("EUR", eur.currency().getCurrencyCode());
        // JPY has no minor digits, so 1234.5 becomes 1235. The half is rounded up, not to even
        // (which would give 1234) and not truncated.
        assertEquals(new BigDecimal("1235"), Utils.money("1234.5", "JPY").value());
    }

    @Test(expected = IllegalArgumentException.class)
    public void moneyRefusesAnUnknownCurrency() {
        // The test expects an IllegalArgumentException to escape for a code the currency table
        // does not know.
        Utils.money("1.00", "XYZ");
    }

    @Test
    public void paymentResultToJson() throws Exception {
        PaymentResult result = PaymentResult.builder()
                .state(ResultState.SUCCESS)
                .amount(Utils.money("9.99", "EUR"))
                .card(PaymentCard.builder().cardCircuit("VISA").pan("4111********1111").build())
                .approvalCode("A1")
                .build();
        JSONObject json = Utils.parsePaymentResult(result);
        // The state is compared through toString, so SUCCESS must render as Success whether the
        // JSON holds the enum or its text.
        assertEquals("Success", json.get("state").toString());
        // The amount is a nested object of value and currency, and 9.99 keeps both digits.
        assertEquals("9.99", json.getJSONObject("amount").get("value").toString());
        assertEquals("EUR", json.getJSONObject("amount").get("currency").toString());
        assertEquals("VISA", json.getJSONObject("card").getString("cardCircuit"));
        assertEquals("A1", json.getString("approvalCode"));
        // absent sections are left out, not written as null
        assertFalse(json.has("token"));
        assertFalse(json.has("transactionOverview"));
        // parseResult given null returns null rather than an empty object.
        assertNull(Utils.parseResult(null));

        // An exception becomes a FAILURE object with its simple class name as failureReason and
        // its message under result.errorText.
        JSONObject failure = Utils.createExceptionResult(new IllegalStateException("boom"));
        assertEquals("FAILURE", failure.getString("status"));
        assertEquals("IllegalStateException", failure.getString("failureReason"));
        assertEquals("boom", failure.getJSONObject("result").getString("errorText"));
    }

    @Test
    public void ticketLinesArePaddedToTheLongestPlusTwo() {
        List<String> out = new ArrayList<>();
        OutputFormatter formatter = new OutputFormatter(out::add);
        // The longest text, abcd, is 4 characters, so the field is 6 wide. ab is padded with 4
        // spaces, and each row adds a space inside each bar.
        formatter.printTicket(Arrays.asList("ab", "abcd"));
        assertTrue(out.contains("| ab     |\n"));
        assertTrue(out.contains("| abcd   |\n"));
        // cut-off line of width 6: a space and 4 pairs
        assertEquals(2 * 4, out.stream().filter("/\\"::equals).count());

        out.clear();
        // The longest text here is xyz, so the field is 3 + 2 = 5 wide. A TextLine with null text
        // prints as a blank row of that width.
        formatter.printTicketLines(Arrays.asList(new TextLine("xyz"), new TextLine(null)));
        assertTrue(out.contains("| xyz   |\n"));
        assertTrue(out.contains("|       |\n"));
    }

    @Test
    public void amountCheckOnlyForTypesThatCarryAnAmount() {
        Money zero = new Money(BigDecimal.ZERO, java.util.Currency.getInstance("EUR"));
        // A true result means the payment is flagged: a SALE with a zero amount and a REFUND with
        // no amount are both caught.
        assertTrue(Payment.builder().type(Payment.Type.SALE).amount(zero).build().checkAmountNotNullAndPositive());
        assertTrue(Payment.builder().type(Payment.Type.REFUND).build().checkAmountNotNullAndPositive());
        // A positive SALE amount passes, so the check returns false.
        assertFalse(Payment.builder().type(Payment.Type.SALE).amount(Utils.money("0.01", "EUR")).build()
                .checkAmountNotNullAndPositive());
        // VOID and GIFT_CARD_BALANCE are not flagged even with no amount set.
        assertFalse(Payment.builder().type(Payment.Type.VOID).build().checkAmountNotNullAndPositive());
        assertFalse(Payment.builder().type(Payment.Type.GIFT_CARD_BALANCE).build().checkAmountNotNullAndPositive());
    }
}
