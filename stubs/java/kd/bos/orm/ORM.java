// Stand-in for the Cosmic platform's ORM: reads and writes data objects on their entity tables.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;


public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	/** The object with the primary key; an error when there is none. */
	public DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject[] objects = load(entity, new QFilter[] { new QFilter("id", "=", pk) }, null, 1);
		if (objects.length == 0) {
			throw new KDBizException("The data of " + entity + " (" + pk + ") does not exist or was deleted.");
		}
		return objects[0];
	}

	public DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT t.* FROM ").append(type.getAlias()).append(" t WHERE t.fid IN (")
				.append("SELECT t.fid").append(fromWhere(type, filters, params)).append(')');
		sql.append(" ORDER BY ").append(orderBy(type, orderBy));
		if (top > 0) {
			sql.append(" LIMIT ").append(top);
		}
		try (Connection cn = DB.getConnection()) {
			List<DynamicObject> objects = new ArrayList<DynamicObject>();
			for (DynamicObject object : query(cn, type, sql.toString(), params)) {
				loadEntries(cn, object);
				objects.add(object);
			}
			cn.commit();
			return objects.toArray(new DynamicObject[0]);
		} catch (SQLException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/** FROM the table (t) with the entries that the filters join, and WHERE the filters. */
	private static String fromWhere(DynamicObjectType type, QFilter[] filters, List<Object> params) {
		StringBuilder sql = new StringBuilder(" FROM ").append(type.getAlias()).append(" t");
		StringBuilder where = new StringBuilder();
		Set<String> entries = new LinkedHashSet<String>();
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					filter.collectEntries(type, entries);
					where.append(where.length() == 0 ? "" : " AND ").append(filter.toSql(type, "t", params));
				}
			}
		}
		for (String entry : entries) {
			String table = type.findProperty(entry).getItemType().getAlias();
			sql.append(" LEFT JOIN ").append(table).append(" t_").append(entry).append(" ON t_").append(entry)
					.append(".fid=t.fid");
		}
		return where.length() == 0 ? sql.toString() : sql.append(" WHERE ").append(where).toString();
	}

	public int count(String route, String entity, QFilter[] filters) {
		return count(route, entity, "id", filters, null);
	}

	/** The number of objects that pass the filters (distinct keys when an entry is joined). */
	public int count(String route, String entity, String pkField, QFilter[] filters, Distinctable distinctable) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<Object> params = new ArrayList<Object>();
		String sql = "SELECT COUNT(DISTINCT t.fid)" + fromWhere(type, filters, params);
		return ((Number) firstColumn(sql, params).get(0)).intValue();
	}

	public DataSet queryDataSet(String route, String entity, String fields, QFilter[] filters, String orderBys) {
		return queryDataSet(route, entity, fields, filters, orderBys, -1, null);
	}

	/** The keys ("id") of the objects that pass the filters, in order; distinct when the Distinctable says so. */
	public DataSet queryDataSet(String route, String entity, String fields, QFilter[] filters, String orderBys,
			int top, Distinctable distinctable) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<Object> params = new ArrayList<Object>();
		String order = orderBy(type, orderBys);
		boolean distinct = distinctable != null && distinctable.distinct(type, new HashMap<String, Boolean>(), new QContext());
		String sql = "SELECT " + (distinct ? "DISTINCT " : "") + "t.fid AS id, " + order.replaceAll("(?i) (asc|desc)", "")
				+ fromWhere(type, filters, params) + " ORDER BY " + order + (top > 0 ? " LIMIT " + top : "");
		final Iterator<Object> keys = firstColumn(sql, params).iterator();
		// Only the key comes back here: fields is ignored, and a row answers null for every field
		// but "id", unlike the platform, whose DataSet carries the selected fields; route is
		// ignored as well.
		return new DataSet() {
			public boolean hasNext() {
				return keys.hasNext();
			}

			public Row next() {
				final Object key = keys.next();
				return field -> "id".equalsIgnoreCase(field) ? key : null;
			}

			public void close() {
			}
		};
	}

	private static List<Object> firstColumn(String sql, List<Object> params) {
		try (Connection cn = DB.getConnection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			bind(ps, params);
			List<Object> values = new ArrayList<Object>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getObject(1));
				}
			}
			cn.commit();
			return values;
		} catch (SQLException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/** The ORDER BY columns of "property [asc|desc], ..."; the key when none is given. */
	private static String orderBy(DynamicObjectType type, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return "t.fid";
		}
		StringBuilder sql = new StringBuilder();
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			DynamicProperty property = type.findProperty(parts[0]);
			sql.append(sql.length() == 0 ? "" : ", ").append("t.").append(property.getAlias());
			if (parts.length > 1) {
				sql.append(' ').append(parts[1]);
			}
		}
		return sql.toString();
	}

	private static List<DynamicObject> query(Connection cn, DynamicObjectType type, String sql, List<Object> params)
			throws SQLException {
		List<DynamicObject> objects = new ArrayList<DynamicObject>();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicObject object = new DynamicObject(type);
					for (IDataEntityProperty p : type.getProperties()) {
						DynamicProperty property = (DynamicProperty) p;
						if (!property.isEntry()) {
							Object value = rs.getObject(property.getAlias());
							object.set(property.getName(), value == null ? property.getDefaultValue() : value);
						}
					}
					objects.add(object);
				}
			}
		}
		return objects;
	}

	private static void loadEntries(Connection cn, DynamicObject object) throws SQLException {
		for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			if (property.isEntry()) {
				DynamicObjectType entry = property.getItemType();
				List<Object> params = new ArrayList<Object>();
				params.add(object.getPkValue());
				DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
				String sql = "SELECT * FROM " + entry.getAlias() + " WHERE fid=? ORDER BY fseq";
				for (DynamicObject row : query(cn, entry, sql, params)) {
					loadEntries(cn, row);
					rows.add(row);
				}
			}
		}
	}

	/** Inserts or updates the objects with their entries; objects without a key get one. */
	public Object[] save(DynamicObject[] objects) {
		try (Connection cn = DB.getConnection()) {
			for (DynamicObject object : objects) {
				save(cn, object, null);
			}
			cn.commit();
			return objects;
		} catch (SQLException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	private static void save(Connection cn, DynamicObject object, Object parentId) throws SQLException {
		DynamicObjectType type = object.getDataEntityType();
		Object pk = object.getPkValue();
		if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0) {
			object.set("id", IDService.get().genLongId());
		}
		String key = type.getPrimaryKey().getAlias();
		delete(cn, "DELETE FROM " + type.getAlias() + " WHERE " + key + "=?", object.getPkValue());
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			if (!property.isEntry()) {
				columns.add(property.getAlias());
				values.add(object.getStored(property.getName()));
			}
		}
		if (parentId != null) {
			columns.add("fid");
			values.add(parentId);
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		String sql = "INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")";
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			bind(ps, values);
			ps.executeUpdate();
		}
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			if (property.isEntry()) {
				String table = property.getItemType().getAlias();
				delete(cn, "DELETE FROM " + table + " WHERE fid=?", object.getPkValue());
				int seq = 0;
				for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
					row.set("seq", ++seq);
					save(cn, row, object.getPkValue());
				}
			}
		}
	}

	/** Deletes the objects of the entity that pass the filters, with their entries. */
	public int delete(String entity, QFilter[] filters) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		List<Object> params = new ArrayList<Object>();
		List<Object> ids = firstColumn("SELECT DISTINCT t.fid" + fromWhere(type, filters, params), params);
		try (Connection cn = DB.getConnection()) {
			for (Object id : ids) {
				delete(cn, "DELETE FROM " + type.getAlias() + " WHERE fid=?", id);
				for (IDataEntityProperty p : type.getProperties()) {
					DynamicProperty property = (DynamicProperty) p;
					if (property.isEntry()) {
						delete(cn, "DELETE FROM " + property.getItemType().getAlias() + " WHERE fid=?", id);
					}
				}
			}
			cn.commit();
			return ids.size();
		} catch (SQLException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	private static void delete(Connection cn, String sql, Object id) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setObject(1, id);
			ps.executeUpdate();
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}
}
