package eu.elnerex.mapi.core.api.response.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The totals of a reconciliation, per card scheme.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@ToString
public class ReconciliationResponse {

    private final List<ReconciliationCardCircuitTotal> cardCircuitTotals;
}
