/*
 * Stand-in for the platform's transactions: thread-bound JDBC transactions over the one H2 database.
 * required() joins the current transaction or begins one; requiresNew() always begins its own.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TX {

	private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	public static TXHandle required() {
		TXHandle current = STACK.get().peek();
		return current == null ? begin() : new TXHandle(null, current);
	}

	public static TXHandle requiresNew() {
		return begin();
	}

	public static void addCommitListener(CommitListener listener) {
		TXHandle current = STACK.get().peek();
		if (current == null) {
			throw new KDException(new ErrorCode("tx.notExists", "No transaction exists(ensure call begin before)."));
		}
		current.addListener(listener);
	}

	/**
	 * The connection of the innermost open transaction of this thread, or null.
	 */
	public static Connection currentConnection() {
		TXHandle current = STACK.get().peek();
		return current == null ? null : current.connection;
	}

	private static TXHandle begin() {
		Connection connection = DB.newConnection();
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		TXHandle handle = new TXHandle(connection, null);
		STACK.get().push(handle);
		return handle;
	}

	static void pop(TXHandle handle) {
		STACK.get().remove(handle);
	}
}
