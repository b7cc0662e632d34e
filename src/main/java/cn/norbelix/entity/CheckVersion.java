package cn.norbelix.entity;

/**
 * A released app version as the update check returns it. isForceUpdate 1 means the update
 * cannot be skipped; versionUrl is the apk path on the app server.
 */
public class CheckVersion {

	private int id;
	private String title;
	private String description;
	private String version;
	private String versionUrl;
	private int isForceUpdate;
	private String versionLastModifyTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}

	public int getIsForceUpdate() {
		return isForceUpdate;
	}

	public void setIsForceUpdate(int isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	public void setVersionLastModifyTime(String versionLastModifyTime) {
		this.versionLastModifyTime = versionLastModifyTime;
	}

}
