package cn.norbelix.entity;

/**
 * A charm value change, or a charm rule. action 1 is a minus entry; createTime is
 * "yyyy-MM-dd HH:mm:ss".
 */
public class CharmRecord {

	private int id;
	private int action;
	private int charmNum;
	private String descrition;
	private String createTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getCharmNum() {
		return charmNum;
	}

	public void setCharmNum(int charmNum) {
		this.charmNum = charmNum;
	}

	public String getDescrition() {
		return descrition;
	}

	public void setDescrition(String descrition) {
		this.descrition = descrition;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

}
