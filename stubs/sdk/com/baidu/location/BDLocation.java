// Stand-in for the Baidu location SDK (com.baidu.location): a location result. The city is the device's
// city, taken from the system property norbelix.city (default "深圳市").
package com.baidu.location;

public class BDLocation {

	public String getCity() {
		return System.getProperty("norbelix.city", "深圳市");
	}
}
