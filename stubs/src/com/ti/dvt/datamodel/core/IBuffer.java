// Stand-in for TI's DVT framework (not served): a buffer of records.
package com.ti.dvt.datamodel.core;

public interface IBuffer {
	IChannelDescriptor getFormat();
}
