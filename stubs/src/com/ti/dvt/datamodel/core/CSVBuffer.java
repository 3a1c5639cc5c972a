// Stand-in for TI's DVT framework (not served): a buffer of the records of a CSV file whose first row names the fields.
// A number (decimal or 0x hex) is a Numeric, an empty cell an invalid Numeric, anything else text.
package com.ti.dvt.datamodel.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CSVBuffer implements IBuffer, IChannelDescriptor {
	private final List<String[]> m_rows = new ArrayList<String[]>();
	private final List<IDataField[]> m_records = new ArrayList<IDataField[]>();

	public CSVBuffer(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath())) {
			m_rows.add(line.split(",", -1));
		}
		for (String[] cells : m_rows.subList(1, m_rows.size())) {
			IDataField[] fields = new IDataField[fieldCount()];
			for (int i = 0; i < fields.length; i++) {
				String cell = cells[i].trim();
				try {
					fields[i] = new Numeric(cell.isEmpty() ? null
							: cell.startsWith("0x") ? Long.parseUnsignedLong(cell.substring(2), 16) : Long.parseLong(cell));
				} catch (NumberFormatException e) {
					fields[i] = new StringField(cell);
				}
			}
			m_records.add(fields);
		}
	}

	public IChannelDescriptor getFormat() {
		return this;
	}

	public int fieldCount() {
		return m_rows.get(0).length;
	}

	public String fieldName(int index) {
		return m_rows.get(0)[index].trim();
	}

	public Class<?> fieldType(int index) {
		for (IDataField[] record : m_records) {
			if (!(record[index] instanceof Numeric)) {
				return StringField.class;
			}
		}
		return Numeric.class;
	}

	public int getRecordCount() {
		return m_rows.size() - 1;
	}

	public String[] getCells(int record) {
		return m_rows.get(record + 1);
	}

	public IDataField[] getRecord(int record) {
		return m_records.get(record);
	}
}
