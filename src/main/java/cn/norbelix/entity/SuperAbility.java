package cn.norbelix.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A super ability a user offers on calls: its type id, name and the extra price per minute.
 * minPrice/maxPrice bound the price the owner may set; have tells whether the owner offers it.
 * Parcelable, since it travels in call intents under "superAbility".
 */
public class SuperAbility implements Parcelable {

	private int id;
	private String name;
	private int price;
	private int minPrice;
	private int maxPrice;
	private boolean have;

	public SuperAbility() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(int minPrice) {
		this.minPrice = minPrice;
	}

	public int getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(int maxPrice) {
		this.maxPrice = maxPrice;
	}

	public boolean isHave() {
		return have;
	}

	public void setHave(boolean have) {
		this.have = have;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(price);
		dest.writeInt(minPrice);
		dest.writeInt(maxPrice);
		dest.writeInt(have ? 1 : 0);
	}

	public static final Parcelable.Creator<SuperAbility> CREATOR = new Parcelable.Creator<SuperAbility>() {

		@Override
		public SuperAbility createFromParcel(Parcel source) {
			SuperAbility ability = new SuperAbility();
			ability.id = source.readInt();
			ability.name = source.readString();
			ability.price = source.readInt();
			ability.minPrice = source.readInt();
			ability.maxPrice = source.readInt();
			ability.have = source.readInt() == 1;
			return ability;
		}

		@Override
		public SuperAbility[] newArray(int size) {
			return new SuperAbility[size];
		}
	};
}
