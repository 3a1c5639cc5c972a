// Stand-in for TI's DVT framework (not served): evaluates an expression on a record with Apache Commons JEXL,
// the fields bound by position as f0, f1, ... A true or false result is a valid flag, anything else an invalid one.
package com.ti.dvt.datamodel.expressionParser;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

public class ExpressionParser {
	private static final JexlEngine ENGINE = new JexlBuilder().create();
	private String m_expression;

	public void setExpression(String expression) {
		m_expression = expression;
	}

	public IDataField evaluate(IDataField[] fields) {
		MapContext context = new MapContext();
		for (int i = 0; i < fields.length; i++) {
			boolean number = fields[i] instanceof Numeric && ((Numeric) fields[i]).isValidNumber();
			context.set("f" + i, number ? (Object) ((Numeric) fields[i]).longValue() : fields[i].toString());
		}
		try {
			Object result = ENGINE.createExpression(m_expression).evaluate(context);
			return new BooleanFlag(result instanceof Boolean ? (Boolean) result : null);
		} catch (JexlException e) {
			return new BooleanFlag(null);
		}
	}
}
