// Stand-in for TI's DVT framework (not served): the names and types of the fields of a buffer's records.
package com.ti.dvt.datamodel.core;

public interface IChannelDescriptor {
	int fieldCount();

	Class<?> fieldType(int index);

	String fieldName(int index);
}
