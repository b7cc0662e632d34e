/*
 * Receives raw response bytes via setContext and a typed T result.
 */
package cn.norbelix.http;

public interface ResponsePackage<T> {
	void setContext(byte[] context);

	void getResponseData(T callBackResult);
}
