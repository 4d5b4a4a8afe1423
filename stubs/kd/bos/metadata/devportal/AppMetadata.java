/*
 * Stand-in for the platform's app metadata: the app's element.
 */
package kd.bos.metadata.devportal;

public class AppMetadata {

	private final AppElement appElement;

	public AppMetadata(AppElement appElement) {
		this.appElement = appElement;
	}

	public AppElement getAppElement() {
		return appElement;
	}
}
