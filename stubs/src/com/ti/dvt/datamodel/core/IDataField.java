// Stand-in for TI's DVT framework (not served): a field of a record.
package com.ti.dvt.datamodel.core;

public interface IDataField {
}
