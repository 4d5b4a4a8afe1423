/*
 * Stand-in for the platform's database route. Every route leads to the one H2 database that DB opens.
 */
package kd.bos.db;

public class DBRoute {

	public static DBRoute workflow = new DBRoute("workflow");
	public static DBRoute basedata = new DBRoute("sys");

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
