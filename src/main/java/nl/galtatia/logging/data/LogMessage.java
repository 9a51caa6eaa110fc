/*
 * Top-level log record that gathers app, device, document, chip and reading results into one
 * object. Each instance receives its own identifier and creation time when built.
 */
package nl.galtatia.logging.data;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import nl.galtatia.logging.data.lds.datagroups.Document;

@EqualsAndHashCode(callSuper = true)
@Data
public class LogMessage extends Timestamped<LogMessage> {
	private static final long serialVersionUID = 504328L;
	private App app;

	private Chip chip;

	private DeviceInfo deviceInfo;

	private Document document;

	@Getter
	protected List<ExceptionLogItem> exceptionLogItems;

	private UUID identifier;

	private Lib lib;

	private MRZOCR MRZOCR;

	private NFC NFC;

	private DocumentMetadata documentMetadata;

	private VIZ viz;

	private API api;

	public LogMessage() {
		this(LogMessage.class);
	}

	/**
	 * Subclasses call this with their own class, so the superclass receives the concrete type
	 * instead of LogMessage.
	 */
	protected LogMessage(Class<? extends LogMessage> clazz) {
		super(clazz);
		// A fresh random UUID per instance means two separately built messages compare unequal
		// unless the identifier is overwritten.
		this.setIdentifier(UUID.randomUUID());
		// Creation time, in epoch milliseconds.
		this.setTimestamp(System.currentTimeMillis());
	}
}
