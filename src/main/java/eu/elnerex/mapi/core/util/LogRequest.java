/*
 * Holds one log record that is built through a chained builder and cannot change afterwards. Each
 * LogRequestBuilder setter stores its value and returns the same builder, and build() copies every
 * field into a new LogRequest. ElkLogger reads transaction_status() to decide when to clear its
 * abort mark, and it writes toString() to the log. Any field that is never set stays null.
 */
package eu.elnerex.mapi.core.util;

/**
 * One record of the transaction and terminal-action log. The builder is written out (not
 * generated) because callers import builder() statically.
 */
public class LogRequest {

    private final String transaction_type;
    private final LogStatus transaction_status;
    private final String terminal_action_type;
    private final LogStatus terminal_action_status;
    private final String terminal_action_result;
    private final String protocol;
    private final LogType type;

    /**
     * The constructor copies each builder field one by one. Later setter calls on the same builder
     * therefore do not change a record that is already built, and the builder can build again.
     */
    private LogRequest(LogRequestBuilder b) {
        transaction_type = b.transaction_type;
        transaction_status = b.transaction_status;
        terminal_action_type = b.terminal_action_type;
        terminal_action_status = b.terminal_action_status;
        terminal_action_result = b.terminal_action_result;
        protocol = b.protocol;
        type = b.type;
    }

    public static LogRequestBuilder builder() {
        return new LogRequestBuilder();
    }

    /**
     * This is the only accessor. ElkLogger compares its result with COMPLETED to reset the
     * merchant-abort mark.
     */
    public LogStatus transaction_status() {
        return transaction_status;
    }

    @Override
    public String toString() {
        // Unset fields print as "null". For example, a record with only type TRANSACTION and
        // transaction_status INITIATED reads "LogRequest(type=TRANSACTION, protocol=null,
        // transaction=null INITIATED, terminal_action=null null, result=null)".
        return "LogRequest(type=" + type + ", protocol=" + protocol
                + ", transaction=" + transaction_type + " " + transaction_status
                + ", terminal_action=" + terminal_action_type + " " + terminal_action_status
                + ", result=" + terminal_action_result + ")";
    }

    /**
     * Calling a setter twice keeps the last value.
     */
    public static class LogRequestBuilder {
        private String transaction_type;
        private LogStatus transaction_status;
        private String terminal_action_type;
        private LogStatus terminal_action_status;
        private String terminal_action_result;
        private String protocol;
        private LogType type;

        public LogRequestBuilder transaction_type(String v) { transaction_type = v; return this; }
        public LogRequestBuilder transaction_status(LogStatus v) { transaction_status = v; return this; }
        public LogRequestBuilder terminal_action_type(String v) { terminal_action_type = v; return this; }
        public LogRequestBuilder terminal_action_status(LogStatus v) { terminal_action_status = v; return this; }
        public LogRequestBuilder terminal_action_result(String v) { terminal_action_result = v; return this; }
        public LogRequestBuilder protocol(String v) { protocol = v; return this; }
        public LogRequestBuilder type(LogType v) { type = v; return this; }

        public LogRequest build() {
            return new LogRequest(this);
        }
    }
}
