/*
 * Stand-in for the afinal ORM's FinalDb (no registry serves afinal): a small working ORM over
 * android.database.sqlite with only the members the app calls. A model class is a table named by
 * its @Table; each instance field is a column named as the field, the @Id field under its column.
 * Tables are created on first use. Where and order strings from the app are used as given; the
 * SQL built here takes its values as parameters.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {
	private final SQLiteDatabase db;
	private final Set<Class<?>> created = new HashSet<Class<?>>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	/** dbPath is the database file's full path. */
	public static FinalDb create(Context context, String dbPath) {
		// The path is opened as given, while afinal's create(context, name) takes a database name
		// and keeps the file in the app's database folder.
		return new FinalDb(SQLiteDatabase.openOrCreateDatabase(dbPath, null));
	}

	public void save(Object entity) {
		db.insertOrThrow(table(entity.getClass()), null, values(entity));
	}

	public void update(Object entity) {
		Field id = idField(entity.getClass());
		db.update(table(entity.getClass()), values(entity), column(id) + "=?", new String[] { String.valueOf(get(id, entity)) });
	}

	public void delete(Object entity) {
		Field id = idField(entity.getClass());
		db.delete(table(entity.getClass()), column(id) + "=?", new String[] { String.valueOf(get(id, entity)) });
	}

	public void deleteAll(Class<?> clazz) {
		db.delete(table(clazz), null, null);
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		db.delete(table(clazz), where, null);
	}

	public <T> T findById(Object id, Class<T> clazz) {
		List<T> list = query(clazz, column(idField(clazz)) + "=?", new String[] { String.valueOf(id) }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, null, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return query(clazz, where, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
		return query(clazz, where, null, orderBy);
	}

	private <T> List<T> query(Class<T> clazz, String where, String[] args, String orderBy) {
		if (where != null && where.trim().isEmpty()) {
			where = null;
		}
		List<T> list = new ArrayList<T>();
		List<Field> fields = fields(clazz);
		Cursor cursor = db.query(table(clazz), null, where, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (Field f : fields) {
					int i = cursor.getColumnIndex(column(f));
					if (i >= 0 && !cursor.isNull(i)) {
						f.set(entity, read(cursor, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> type) {
		if (type == int.class || type == Integer.class) return c.getInt(i);
		if (type == long.class || type == Long.class) return c.getLong(i);
		if (type == double.class || type == Double.class) return c.getDouble(i);
		if (type == boolean.class || type == Boolean.class) return c.getInt(i) != 0;
		if (type == Date.class) return new Date(c.getLong(i));
		return c.getString(i);
	}

	private ContentValues values(Object entity) {
		ContentValues cv = new ContentValues();
		for (Field f : fields(entity.getClass())) {
			Object v = get(f, entity);
			String col = column(f);
			if (v == null) cv.putNull(col);
			else if (v instanceof Boolean) cv.put(col, ((Boolean) v) ? 1 : 0);
			else if (v instanceof Date) cv.put(col, ((Date) v).getTime());
			else if (v instanceof Integer || v instanceof Long) cv.put(col, ((Number) v).longValue());
			else if (v instanceof Double) cv.put(col, (Double) v);
			else cv.put(col, v.toString());
		}
		return cv;
	}

	private String table(Class<?> clazz) {
		// A class without @Table makes getAnnotation return null and this throws, where afinal
		// falls back to the class name with dots turned to underscores.
		String name = clazz.getAnnotation(Table.class).name();
		synchronized (created) {
			if (created.add(clazz)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
				for (Field f : fields(clazz)) {
					sql.append(column(f)).append(' ').append(sqlType(f.getType()));
					sql.append(f.isAnnotationPresent(Id.class) ? " PRIMARY KEY," : ",");
				}
				sql.setCharAt(sql.length() - 1, ')');
				db.execSQL(sql.toString());
			}
		}
		return name;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) return "TEXT";
		if (type == double.class || type == Double.class) return "REAL";
		return "INTEGER";
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field idField(Class<?> clazz) {
		for (Field f : fields(clazz)) {
			if (f.isAnnotationPresent(Id.class)) return f;
		}
		// A class without @Id throws here, where afinal falls back to a field named _id or id.
		throw new IllegalArgumentException(clazz.getName() + " has no @Id field");
	}

	private static String column(Field f) {
		Id id = f.getAnnotation(Id.class);
		return id != null && !id.column().isEmpty() ? id.column() : f.getName();
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
