/*
 * Describes an outgoing HTTP request as an interface: an implementation reports a type code, a
 * URL, headers and a free settings table, with GET parameters or a POST entity.
 */
package cn.norbelix.http;

import java.util.Hashtable;

import org.apache.http.HttpEntity;

/**
 * Only two type codes are defined here, so other request types need new constants.
 */
public interface RequestPackage {
    /**
     * 请求类型GET
     */
    public static final int TYPE_GET = 1;
    /**
     * 请求类型POST
     */
    public static final int TYPE_POST = 2;
    
    /**
     * 请求类型，如GET、POST等
     * 
     * @return
     */
    public int getRequestType();

    /**
     * 请求的URL地址
     * 
     * @return
     */
    public String getUrl();

    /**
     * GET请求的参数
     * 
     * @return
     */
    public String getGetRequestParams();
    
    /**
     * POST请求的实体
     * 
     * @return
     */
    public HttpEntity getPostRequestEntity();

    /**
     * 请求头
     * 
     * @return
     */
    public Hashtable<String, String> getRequestHeaders();
    
    /**
     * 存储请求相关内容的设置。可以是任意键对值。
     * 
     * @return 
     */
    public Hashtable<String, Object> getSettings();
}
