package eu.elnerex.mapi.opi.de.payment;

import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The totals of a reconciliation, one TotalAmount per card circuit.
 */
@Root(name = "Reconciliation")
public class Reconciliation {

    @ElementList(entry = "TotalAmount", inline = true, required = false)
    private List<TotalAmount> totalAmount = new ArrayList<>();

    public List<TotalAmount> totalAmount() {
        return totalAmount;
    }
}
