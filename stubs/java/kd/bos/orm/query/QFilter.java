// Stand-in for the Cosmic platform's query filter: property conditions joined left to right with AND / OR,
// turned into SQL on the entity's tables (a path through a reference or an entry becomes a sub-query; in a
// condition written with QFilter.of an entry path is a column of the joined entry table).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nexts = new ArrayList<Object[]>();
	private String expression;
	private Object[] expressionParams;

	private static final Pattern IDENTIFIER = Pattern
			.compile("'[^']*'|\\?|[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
	private static final Set<String> KEYWORDS = new HashSet<String>(
			Arrays.asList("and", "or", "not", "in", "like", "is", "null", "between", "escape", "true", "false"));

	/** A condition written with property paths and ? parameters, e.g. "(number = ? OR entry.qty > ?)". */
	public static QFilter of(String expression, Object... params) {
		QFilter filter = new QFilter("id", "is not null", null);
		filter.expression = expression;
		filter.expressionParams = params;
		return filter;
	}

	/** The entries that the condition names; the query joins them as alias_entry. */
	public void collectEntries(DynamicObjectType type, Set<String> entries) {
		if (expression != null) {
			Matcher m = IDENTIFIER.matcher(expression);
			while (m.find()) {
				String token = m.group();
				int dot = token.indexOf('.');
				DynamicProperty head = dot < 0 || KEYWORDS.contains(token.toLowerCase(Locale.ROOT)) ? null
						: type.findProperty(token.substring(0, dot));
				if (head != null && head.isEntry()) {
					entries.add(head.getName());
				}
			}
		}
		for (Object[] next : nexts) {
			((QFilter) next[1]).collectEntries(type, entries);
		}
	}

	private String translate(DynamicObjectType type, String alias, List<Object> params) {
		StringBuffer sql = new StringBuffer();
		Matcher m = IDENTIFIER.matcher(expression);
		int param = 0;
		while (m.find()) {
			String token = m.group();
			String replacement;
			if (token.startsWith("'") || KEYWORDS.contains(token.toLowerCase(Locale.ROOT))) {
				replacement = token;
			} else if ("?".equals(token)) {
				params.add(expressionParams[param++]);
				replacement = token;
			} else {
				replacement = column(type, alias, token);
			}
			m.appendReplacement(sql, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sql);
		return "(" + sql + ")";
	}

	/** The property named by the first part of the path. */
	private static DynamicProperty head(DynamicObjectType type, String path) {
		int dot = path.indexOf('.');
		DynamicProperty head = type.findProperty(dot > 0 ? path.substring(0, dot) : path);
		if (head == null) {
			throw new IllegalArgumentException(type.getName() + " has no property " + path);
		}
		return head;
	}

	private static String column(DynamicObjectType type, String alias, String path) {
		DynamicProperty head = head(type, path);
		int dot = path.indexOf('.');
		String rest = dot > 0 ? path.substring(dot + 1) : null;
		if (head.isEntry()) {
			return column(head.getItemType(), alias + "_" + head.getName(), rest);
		}
		String column = alias + "." + head.getAlias();
		if (rest == null || "id".equalsIgnoreCase(rest) || !head.isRef()) {
			return column;
		}
		DynamicObjectType ref = EntityMetadataCache.getDataEntityType(head.getRefEntity());
		return "(SELECT r." + ((DynamicProperty) ref.findProperty(rest)).getAlias() + " FROM " + ref.getAlias()
				+ " r WHERE r.fid=" + column + ")";
	}

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nexts.add(new Object[] { " AND ", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nexts.add(new Object[] { " OR ", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** The SQL condition on the table of the type, aliased as {@code alias}; parameters are added to params. */
	public String toSql(DynamicObjectType type, String alias, List<Object> params) {
		String sql = expression != null ? translate(type, alias, params) : condition(type, alias, property, params);
		for (Object[] next : nexts) {
			sql = "(" + sql + next[0] + ((QFilter) next[1]).toSql(type, alias, params) + ")";
		}
		return sql;
	}

	private String condition(DynamicObjectType type, String alias, String path, List<Object> params) {
		DynamicProperty head = head(type, path);
		int dot = path.indexOf('.');
		String rest = dot > 0 ? path.substring(dot + 1) : null;
		if (head.isEntry()) {
			DynamicObjectType entry = head.getItemType();
			String sub = alias + "e";
			return "EXISTS (SELECT 1 FROM " + entry.getAlias() + " " + sub + " WHERE " + sub + ".fid=" + alias
					+ ".fid AND " + condition(entry, sub, rest, params) + ")";
		}
		String column = alias + "." + head.getAlias();
		if (rest != null && head.isRef() && !"id".equalsIgnoreCase(rest)) {
			DynamicObjectType ref = EntityMetadataCache.getDataEntityType(head.getRefEntity());
			String sub = alias + "r";
			return "EXISTS (SELECT 1 FROM " + ref.getAlias() + " " + sub + " WHERE " + sub + ".fid=" + column
					+ " AND " + condition(ref, sub, rest, params) + ")";
		}
		return compare(column, params);
	}

	private String compare(String column, List<Object> params) {
		switch (cp) {
		case "is null":
			return column + " IS NULL";
		case "is not null":
			return column + " IS NOT NULL";
		case "in":
		case "not in":
			Collection<?> items = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
			if (items.isEmpty()) {
				return "in".equals(cp) ? "1=0" : "1=1";
			}
			StringJoiner marks = new StringJoiner(",", column + " " + cp.toUpperCase(Locale.ROOT) + " (", ")");
			for (Object item : items) {
				marks.add("?");
				params.add(item);
			}
			return marks.toString();
		case "like":
		case "not like":
		case "=":
		case "!=":
		case "<>":
		case ">":
		case ">=":
		case "<":
		case "<=":
			params.add(value);
			return column + " " + cp.toUpperCase(Locale.ROOT) + " ?";
		default:
			throw new IllegalArgumentException("Unknown comparison " + cp);
		}
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (nexts.isEmpty() ? "" : " ...");
	}
}
