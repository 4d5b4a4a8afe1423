/*
 * Stand-in for the platform's app element: one row of the stand-in table t_bos_app.
 */
package kd.bos.metadata.devportal;

public class AppElement {

	private final String id;
	private final String number;
	private final String dbRoute;

	public AppElement(String id, String number, String dbRoute) {
		this.id = id;
		this.number = number;
		this.dbRoute = dbRoute;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getDbRoute() {
		return dbRoute;
	}
}
