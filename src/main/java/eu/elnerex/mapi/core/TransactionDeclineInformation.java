package eu.elnerex.mapi.core;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Why a transaction was declined: the module that declined it and the host and terminal reasons.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class TransactionDeclineInformation {

    private String module;
    private String hostDeclineReason;
    private String terminalDeclineReason;
}
