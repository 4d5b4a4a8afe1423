/*
 * Stand-in for the platform's transaction handle. A handle that began a transaction owns its JDBC
 * connection: close() commits it, or rolls it back when markRollback() was called, then tells each
 * listener. A handle that joined an outer transaction only passes a rollback mark on to it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle {

	final Connection connection;
	private final TXHandle owner;
	private final List<CommitListener> listeners = new ArrayList<>();
	private boolean rollback;
	private boolean closed;

	TXHandle(Connection connection, TXHandle owner) {
		this.connection = connection;
		this.owner = owner;
	}

	void addListener(CommitListener listener) {
		listeners.add(listener);
	}

	public void markRollback() {
		if (owner != null) {
			owner.markRollback();
		} else {
			rollback = true;
		}
	}

	public void close() {
		if (closed || owner != null) {
			closed = true;
			return;
		}
		closed = true;
		TX.pop(this);
		boolean rollbacked = rollback;
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
		} catch (SQLException e) {
			rollbacked = true;
			throw new IllegalStateException(e);
		} finally {
			try {
				connection.close();
			} catch (SQLException e) {
				// the connection is dropped either way
			}
			for (CommitListener listener : listeners) {
				listener.onEnded(rollbacked);
			}
		}
	}
}
