/*
 * Stand-in for the platform's database access: one H2 in-memory database per JVM, whatever the route.
 * It is opened on first use, when every schema script under the classpath folder "schema" runs, in name
 * order. A thread inside a TX transaction works on that transaction's connection, otherwise on its own
 * auto-commit connection.
 */
package kd.bos.db;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {

	private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
	private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();
	private static volatile boolean opened;

	/**
	 * A new connection to the database; the caller owns and closes it.
	 */
	public static Connection newConnection() {
		open();
		try {
			return DriverManager.getConnection(URL, "sa", "");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The connection of the current transaction, or the thread's auto-commit connection.
	 */
	public static Connection getConnection() {
		Connection conn = TX.currentConnection();
		if (conn != null) {
			return conn;
		}
		conn = AUTO_COMMIT.get();
		try {
			if (conn == null || conn.isClosed()) {
				conn = newConnection();
				AUTO_COMMIT.set(conn);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return conn;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		final List<Map<String, Object>> rows = query(sql, params);
		return new DataSet() {
			@Override
			public Iterator<Row> iterator() {
				Iterator<Map<String, Object>> it = rows.iterator();
				return new Iterator<Row>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Row next() {
						Map<String, Object> row = it.next();
						return field -> row.get(field) == null ? null : String.valueOf(row.get(field));
					}
				};
			}

			@Override
			public void close() {
				rows.clear();
			}
		};
	}

	public static boolean exitsTable(DBRoute route, String tableName) {
		return !query("select table_name from information_schema.tables where upper(table_name) = ?",
				new Object[] { tableName.toUpperCase() }).isEmpty();
	}

	/**
	 * Runs a query; each row maps column labels, case-blind, to values.
	 */
	public static List<Map<String, Object>> query(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), value(rs.getObject(i)));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/**
	 * Runs an insert, update or delete and gives the count of rows it touched.
	 */
	public static int execute(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/**
	 * The column names of a table, in upper case, in table order.
	 */
	public static List<String> getColumns(String tableName) {
		List<String> columns = new ArrayList<>();
		for (Map<String, Object> row : query("select column_name from information_schema.columns where upper(table_name) = ? order by ordinal_position",
				new Object[] { tableName.toUpperCase() })) {
			columns.add((String) row.get("column_name"));
		}
		return columns;
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				Object p = params[i];
				if (p instanceof Character) {
					p = p.toString();
				} else if (p instanceof Boolean) {
					p = ((Boolean) p) ? "1" : "0";
				} else if (p instanceof java.util.Date && !(p instanceof Timestamp)) {
					p = new Timestamp(((java.util.Date) p).getTime());
				}
				ps.setObject(i + 1, p);
			}
		}
		return ps;
	}

	private static Object value(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			return clob.getSubString(1, (int) clob.length());
		}
		if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v);
		}
		return v;
	}

	private static synchronized void open() {
		if (opened) {
			return;
		}
		opened = true;
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			for (String script : schemaScripts()) {
				conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema/" + script + "'");
			}
		} catch (Exception e) {
			opened = false;
			throw new IllegalStateException(e);
		}
	}

	private static TreeSet<String> schemaScripts() throws Exception {
		TreeSet<String> names = new TreeSet<>();
		Enumeration<URL> urls = DB.class.getClassLoader().getResources("schema");
		for (URL url : Collections.list(urls)) {
			if ("file".equals(url.getProtocol())) {
				File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".sql"));
				for (File file : files == null ? new File[0] : files) {
					names.add(file.getName());
				}
			} else if ("jar".equals(url.getProtocol())) {
				for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
					String name = entry.getName();
					if (name.startsWith("schema/") && name.endsWith(".sql") && name.indexOf('/', 7) < 0) {
						names.add(name.substring(7));
					}
				}
			}
		}
		return names;
	}
}
