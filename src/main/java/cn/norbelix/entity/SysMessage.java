/*
 * Holds one system notification as plain fields with getters and setters; nothing is parsed,
 * checked or computed here, so any value, including null, is stored and returned exactly as given.
 */
package cn.norbelix.entity;

/**
 * A system notification, stored locally in NotificationTable for its owner (ownOpenId).
 */
public class SysMessage {

	private int id;
	private String title;
	private String content;
	/** yyyy-MM-dd HH:mm */
	private String lastMofityTime;
	private String ownOpenId;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The time stays a text string here; callers that sort or compare messages by time must parse
	 * it themselves.
	 */
	public String getLastMofityTime() {
		return lastMofityTime;
	}

	public void setLastMofityTime(String lastMofityTime) {
		this.lastMofityTime = lastMofityTime;
	}

	public String getOwnOpenId() {
		return ownOpenId;
	}

	public void setOwnOpenId(String ownOpenId) {
		this.ownOpenId = ownOpenId;
	}

}
