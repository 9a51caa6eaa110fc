/*
 * Timestamped log entry for an exception, holding category, level, message and stack trace text,
 * with Lombok accessors and equality that includes the parent's fields.
 */
package nl.galtatia.logging.data;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ExceptionLogItem extends Timestamped<ExceptionLogItem> {
    @Serial
    private static final long serialVersionUID = 509500L;

    private String category;
    private Level level;
    private String message;
    private String stackTrace;

    public ExceptionLogItem() {
        // Hands its own class to the parent, matching the type argument.
        super(ExceptionLogItem.class);
    }
}
