/*
 * Plain bean for one approval attachment, holding its name, url and size.
 */
package kd.bos.workflow.component.approvalrecord;

/**
 * An attachment added to an approval.
 */
public class ApprovalAttachmentInfo {

	private String name;
	private String url;
	/**
	 * A long, so sizes beyond the int range fit; it is 0 until set.
	 */
	private long size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
