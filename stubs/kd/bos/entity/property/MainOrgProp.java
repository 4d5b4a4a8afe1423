/*
 * Stand-in for the platform's main organisation property.
 */
package kd.bos.entity.property;

public class MainOrgProp {

	private final String orgFunc;

	public MainOrgProp(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	public String getOrgFunc() {
		return orgFunc;
	}
}
