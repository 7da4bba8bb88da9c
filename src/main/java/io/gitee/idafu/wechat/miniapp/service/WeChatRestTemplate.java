/*
 * Points a RestTemplate at the WeChat API base address, with connect and read timeouts taken from
 * the app properties and a JSON converter that also accepts text/plain replies. Its two methods
 * take a relative path, prepend the base address, expand named placeholders from a map with strict
 * encoding, and then call the parent's URI-based method. They share the parent's map-variable
 * signatures, so any call of those forms on this type also gets the base address.
 */
package io.gitee.idafu.wechat.miniapp.service;

import io.gitee.idafu.wechat.miniapp.config.WeChatMiniAppProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 微信小程序专用的RestTemplate
 */
public class WeChatRestTemplate extends RestTemplate {

    private static final Logger logger = LoggerFactory.getLogger(WeChatRestTemplate.class);

    /** 微信API基础地址 */
    private static final String WECHAT_BASE_URL = "https://api.weixin.qq.com";

    public WeChatRestTemplate(WeChatMiniAppProperties properties) {
        // 使用SimpleClientHttpRequestFactory设置超时时间
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(properties.getConnectTimeout());
        factory.setReadTimeout(properties.getReadTimeout());
        // Installing the factory here makes both timeouts apply to every request sent through this
        // template.
        setRequestFactory(factory);

        // 配置消息转换器
        configureMessageConverters();
    }

    private void configureMessageConverters() {
        // 获取默认的消息转换器
        List<HttpMessageConverter<?>> converters = getMessageConverters();

        // 为JSON转换器添加text/plain支持
        for (HttpMessageConverter<?> converter : converters) {
            // The Jackson converter maps JSON into the response classes. Adding TEXT_PLAIN lets it
            // read bodies labelled text/plain instead of rejecting them for lack of a matching
            // converter.
            if (converter instanceof MappingJackson2HttpMessageConverter jacksonConverter) {
                // 添加text/plain支持
                List<MediaType> supportedMediaTypes = new ArrayList<>(
                        jacksonConverter.getSupportedMediaTypes()
                );
                // A new list is built from the current types and set back, so the existing JSON
                // types stay supported alongside text/plain.
                supportedMediaTypes.add(MediaType.TEXT_PLAIN);
                jacksonConverter.setSupportedMediaTypes(supportedMediaTypes);
            }
        }
    }

    /**
     * 发送GET请求
     * @param url 请求地址（相对路径）
     * @param responseType 响应类型
     * @param uriVariables URL变量
     * @return 响应对象
     */
    public <T> T getForObject(String url, Class<T> responseType, Map<String, ?> uriVariables) {
        // Only the template is logged, so parameter values such as the secret do not appear in the
        // debug output.
        String fullUrl = WECHAT_BASE_URL + url;
        logger.debug("WeChat API GET: {}", fullUrl);

        // 对URL变量进行编码，防止参数注入
        URI uri = UriComponentsBuilder.fromHttpUrl(fullUrl)
                .encode()
                .buildAndExpand(uriVariables)
                .toUri();

        // Calling encode() before buildAndExpand encodes each expanded value strictly, so a
        // js_code such as a&b=c is sent as the single value a%26b%3Dc instead of adding a query
        // parameter. Passing the finished URI makes the parent send it as is, without expanding or
        // encoding it again.
        return super.getForObject(uri, responseType);
    }

    /**
     * 发送POST请求
     * @param url 请求地址（相对路径）
     * @param request 请求对象
     * @param responseType 响应类型
     * @param uriVariables URL变量
     * @return 响应对象
     */
    public <T> T postForObject(String url, Object request, Class<T> responseType, Map<String, ?> uriVariables) {
        String fullUrl = WECHAT_BASE_URL + url;
        logger.debug("WeChat API POST: {}", fullUrl);

        // 对URL变量进行编码，防止参数注入
        URI uri = UriComponentsBuilder.fromHttpUrl(fullUrl)
                .encode()
                .buildAndExpand(uriVariables)
                .toUri();

        // The URI is built the same way as in the GET method, and the request object is written as
        // the body by the configured message converters.
        return super.postForObject(uri, request, responseType);
    }
}
