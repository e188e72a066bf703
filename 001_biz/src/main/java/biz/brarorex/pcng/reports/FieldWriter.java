/*
 * Declares a sink for report output in which each value is written as one field, through typed
 * methods for text, dates, numbers and flags, and newRecord moves on to another record.
 */
package biz.brarorex.pcng.reports;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Date;

public interface FieldWriter {
	void write(String value) throws IOException;

	void writeDate(Date value) throws IOException;

	void writeDate(LocalDateTime value) throws IOException;

	void writeDouble(Double value) throws IOException;

	void writeDateTime(Date value) throws IOException;

	void writeDateTime(LocalDateTime value) throws IOException;

	/**
	 * A bare null passed to write is ambiguous between the String and Boolean overloads, so
	 * callers must cast it.
	 */
	void write(Boolean value) throws IOException;

	void write(int value) throws IOException;

	void writeInteger(Number value) throws IOException;

	void writeCost(Number value) throws IOException;

	void writeBalance(Number value) throws IOException;

	void newRecord() throws IOException;
}
