/*
 * Checks the OPI-DE request and response classes against XmlSerializer in both directions. Built
 * requests are serialized and searched for the attributes and elements they must carry, and sample
 * response XML is parsed and read back through accessors. One terminal of type ATTENDED_OPI_DE,
 * with workstation "POS 1", feeds every request. The checks use contains, so attribute order and
 * any other output are left free.
 */
package eu.elnerex.mapi.opi.de.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The OPI-DE messages as XmlSerializer writes and reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpiDeMessagesTest {

    private final XmlSerializer xml = new XmlSerializer();
    private final ExternalTerminal terminal = ExternalTerminal.builder().ipAddress("127.0.0.1").port(30002)
            .terminalType(ExternalTerminal.TerminalType.ATTENDED_OPI_DE).workstationId("POS 1").build();

    @Test
    public void aRefundIsWrittenAsPaymentRefundWithItsAmountAndTunnel() {
        // BigDecimal built from "5.00" keeps scale 2, which is why the amount is written as 5.00.
        Payment refund = Payment.builder().type(Payment.Type.REFUND)
                .amount(new Money(new BigDecimal("5.00"), Currency.getInstance("EUR"))).build();
        // A REFUND payment becomes RequestType PaymentRefund on a CardServiceRequest in the
        // IXRetail namespace.
        String out = xml.serialize(CardServiceRequest.payment(refund, null, "POS 1", SocketMode.SINGLE, terminal));

        assertTrue(out, out.contains("<CardServiceRequest ") && out.contains("xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\""));
        assertTrue(out, out.contains("RequestType=\"PaymentRefund\""));
        // In SINGLE socket mode the request asks for ElmeTunnelCallback, so device requests come
        // back over the same channel.
        assertTrue(out, out.contains("ElmeTunnelCallback=\"true\""));
        assertTrue(out, out.contains("WorkstationID=\"POS 1\""));
        // The currency code and the amount, with its two decimals, both come from the Money on the
        // payment.
        assertTrue(out, out.contains("<TotalAmount Currency=\"EUR\">5.00</TotalAmount>"));
        // a dual-socket request leaves the device requests to the second channel
        assertTrue(xml.serialize(CardServiceRequest.abort("POS 1", SocketMode.DUAL, terminal)).contains("ElmeTunnelCallback=\"false\""));
        // A status query is written as a ServiceRequest with RequestType GetStatus.
        assertTrue(xml.serialize(ServiceRequest.getStatus(terminal)).contains("RequestType=\"GetStatus\""));
    }

    @Test
    public void aCardServiceResponseGivesThePaymentResult() {
        CardServiceResponse response = xml.deserialize("<?xml version=\"1.0\"?>"
                + "<CardServiceResponse xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\" RequestType=\"CardPayment\""
                + " RequestID=\"7\" OverallResult=\"PrintLastTicket\" ErrorText=\"no\">"
                + "<Terminal TerminalID=\"T1\" STAN=\"42\"/><Tender><TotalAmount Currency=\"EUR\">12.34</TotalAmount>"
                + "<Authorisation ApprovalCode=\"000042\" CardCircuit=\"GIROCARD\" CardPAN=\"****1\"/></Tender>"
                + "</CardServiceResponse>", CardServiceResponse.class);

        // The attribute text PrintLastTicket maps to ResultState.PRINT_LAST_TICKET, and
        // CardPayment to RequestType.CARD_PAYMENT.
        assertEquals(ResultState.PRINT_LAST_TICKET, response.overallResult());
        assertEquals(RequestType.CARD_PAYMENT, response.requestType());
        // PaymentResult.from gathers its values from across the response. RequestID and ErrorText
        // come from the root, STAN and TerminalID from Terminal, the amount from Tender's
        // TotalAmount, and the approval code and card circuit from Authorisation.
        PaymentResult result = PaymentResult.from(response);
        assertEquals(ResultState.PRINT_LAST_TICKET, result.resultState());
        assertEquals("7", result.requestId());
        assertEquals("000042", result.approvalCode());
        assertEquals("42", result.paymentSTAN());
        assertEquals("T1", result.terminalId());
        // BigDecimal.equals compares scale as well as value, so the parsed 12.34 must keep both
        // decimals.
        assertEquals(new BigDecimal("12.34"), result.amount().value());
        assertEquals("GIROCARD", result.card().cardCircuit());
        assertEquals("no", result.errorText());
    }

    @Test
    public void aDeviceRequestIsAnsweredWithItsIds() {
        DeviceRequest request = xml.deserialize("<DeviceRequest xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\" RequestType=\"Output\""
                + " RequestID=\"9\" SequenceID=\"2\"><Output OutDeviceTarget=\"PrinterReceipt\"><TextLine>A</TextLine><TextLine>B</TextLine>"
                + "</Output></DeviceRequest>", DeviceRequest.class);
        // An Output request aimed at PrinterReceipt counts as receipt output, and its TextLine
        // elements come back in document order.
        assertTrue(request.isPrinterReceiptOutput());
        assertEquals(List.of("A", "B"), request.output().textLines());

        // The response echoes the request's RequestID 9 and SequenceID 2, reports Success and
        // names the same output target.
        String out = xml.serialize(DeviceResponse.from(request, null, false, "POS 1"));
        assertTrue(out, out.contains("<DeviceResponse ") && out.contains("xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\""));
        assertTrue(out, out.contains("RequestID=\"9\"") && out.contains("SequenceID=\"2\"") && out.contains("OverallResult=\"Success\""));
        assertTrue(out, out.contains("OutDeviceTarget=\"PrinterReceipt\""));
        // This sample carries no namespace attribute and still parses; the Command's Length
        // attribute is read as the int 4.
        DeviceRequest prompt = xml.deserialize("<DeviceRequest RequestType=\"Input\"><Input InDeviceTarget=\"CashierKeyboard\">"
                + "<Command Length=\"4\">GetDecimals</Command></Input></DeviceRequest>", DeviceRequest.class);
        assertEquals("GetDecimals", prompt.input().command());
        assertEquals(4, prompt.input().length());
        // Answered through the five-argument overload with "25" and true, the prompt's response
        // reports Aborted.
        assertTrue(xml.serialize(DeviceResponse.from(prompt, "25", true, "GetDecimals", "POS 1")).contains("OverallResult=\"Aborted\""));
        // An Output request has no input part, so input() is null.
        assertNull(request.input());
    }
}
