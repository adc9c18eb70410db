// Stand-in for the business platform (kd.bos): a condition on stored records. A dotted name walks
// references and entries, and any row may match; a reference compares by its id, and a raw id
// stored under a reference's name stands for it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public static boolean matchAll(DynamicObject record, QFilter[] filters) {
		return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.matches(record));
	}

	public boolean matches(DynamicObject record) {
		return values(record, property).stream().anyMatch(this::accepts)
				&& ands.stream().allMatch(filter -> filter.matches(record));
	}

	/** The values that a dotted name reaches from a record, one for each entry row walked. */
	public static List<Object> values(DynamicObject record, String property) {
		List<Object> found = new ArrayList<>();
		collect(record, property.split("\\."), 0, found);
		return found;
	}

	private static void collect(Object current, String[] path, int i, List<Object> found) {
		if (current instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) current).forEach(row -> collect(row, path, i, found));
		} else if (i == path.length) {
			found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
		} else if (current instanceof DynamicObject) {
			collect(((DynamicObject) current).get(path[i]), path, i + 1, found);
		} else if (current != null && "id".equals(path[i])) {
			collect(current, path, i + 1, found);
		}
	}

	private boolean accepts(Object found) {
		if (found == null) {
			return false;
		}
		switch (cp) {
		case "=":
			return compare(found, value) == 0;
		case "<":
			return compare(found, value) < 0;
		case "<=":
			return compare(found, value) <= 0;
		case "in":
			return candidates().stream().anyMatch(candidate -> compare(found, candidate) == 0);
		// Any comparison other than =, <, <= and in throws here, while the platform's QFilter also
		// accepts others such as >.
		default:
			throw new UnsupportedOperationException("QFilter " + cp);
		}
	}

	private Collection<?> candidates() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof char[]) {
			List<Object> chars = new ArrayList<>();
			for (char c : (char[]) value) {
				chars.add(c);
			}
			return chars;
		}
		return Arrays.asList((Object[]) value);
	}

	private static int compare(Object left, Object right) {
		if (left instanceof Date && right instanceof String) {
			try {
				right = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) right);
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		if (left instanceof Date && right instanceof Date) {
			return ((Date) left).compareTo((Date) right);
		}
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		}
		return String.valueOf(left).compareTo(String.valueOf(right));
	}
}
