/*
 * Holds the version and security fields a terminal reports, all as wrapper types or strings, so
 * any field left unset stays null instead of taking a primitive default.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's version and security information.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class ElmeVersionInfo {

    private Boolean hasMonetaryTransactions;
    private String hostVersion;
    private Integer keyGenerationNumber;
    private Integer keyVersionNumber;
    /**
     * Lombok's fluent accessor keeps the field name as it is, so both the getter and the builder
     * method are named pCIVersion().
     */
    private Integer pCIVersion;
    private String productTableVersion;
    private Integer ramSize;
    private String serialNumber;
    private String skState;
    private Integer terminalLocks;
    private String terminalSecurityState;
    private Integer traceNumber;
    private Integer unauthorizedOfflineTransactionCount;
    private Boolean unauthorizedOfflineTransactions;
    private String version;
}
