package cn.norbelix.entity;

/**
 * A call price the user may pick: money is the price in gold per minute, remark its label.
 */
public class CallCharge {

	private int id;
	private int money;
	private String remark;
	private String modifyTime;

	public void setId(int id) {
		this.id = id;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

}
