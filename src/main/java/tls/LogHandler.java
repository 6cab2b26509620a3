/*
 * A single shared logging handler that forwards each record to PayloadDecoder.decoder. It passes
 * on the logger name, an integer level from LogLevelMapper and the message, plus any attached
 * throwable. close and flush hold no resources and do nothing.
 */
package tls;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import runtime.Intrinsics;

public final class LogHandler extends Handler {
    public static final LogHandler instance = new LogHandler();

    private LogHandler() {
    }

    @Override // java.util.logging.Handler
    public void close() {
    }

    @Override // java.util.logging.Handler
    public void flush() {
    }

    @Override // java.util.logging.Handler
    public void publish(LogRecord record) {
        Intrinsics.checkNotNullParameter(record, "record");
        PayloadDecoder payloadDecoder = PayloadDecoder.decoder;
        String loggerName = record.getLoggerName();
        Intrinsics.checkNotNullExpressionValue(loggerName, "record.loggerName");
        // The level is converted from the record into an int before forwarding. The logger name
        // and message go through Intrinsics checks, while the throwable is passed on unchecked and
        // may be null.
        int levelOf = LogLevelMapper.levelOf(record);
        String message = record.getMessage();
        Intrinsics.checkNotNullExpressionValue(message, "record.message");
        payloadDecoder.log(loggerName, levelOf, message, record.getThrown());
    }
}
