/*
 * HTTP client for the WeChat API that lets callers pass only a path. The overridden GET and POST
 * methods prefix the fixed WeChat API host before delegating to RestTemplate. The constructor
 * builds a plain JDK connection factory with the configured connect and read timeouts and installs
 * one interceptor, which logs the method and full URI of each request at debug level.
 */
package io.gitee.idafu.wechat.miniapp;

import io.gitee.idafu.wechat.miniapp.config.WeChatMiniAppProperties;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 微信请求客户端
 */
public class WeChatRestTemplate extends RestTemplate {

    private static final Logger logger = LoggerFactory.getLogger(WeChatRestTemplate.class);
    /**
     * Joined by plain string concatenation, so paths must start with a slash: "/a/b" becomes the
     * host followed by "/a/b".
     */
    private static final String WECHAT_BASE_URL = "https://api.weixin.qq.com";

    public WeChatRestTemplate(WeChatMiniAppProperties properties) {
        // Timeouts are read once here, so later changes to the properties do not affect this
        // instance.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(properties.getConnectTimeout());
        factory.setReadTimeout(properties.getReadTimeout());
        setRequestFactory(factory);
        addInterceptors();
    }

    private void addInterceptors() {
        // setInterceptors replaces any existing list, leaving this logging interceptor as the only
        // one.
        setInterceptors(Collections.singletonList(new WeChatHttpInterceptor()));
    }

    @Override
    public <T> T getForObject(String url, Class<T> responseType, Object... uriVariables) {
        // Only this overload and the POST one below add the base; RestTemplate's Map and URI
        // overloads pass the caller's URL through unchanged.
        String fullUrl = WECHAT_BASE_URL + url;
        logger.debug("WeChat API GET: {}", fullUrl);
        return super.getForObject(fullUrl, responseType, uriVariables);
    }

    @Override
    public <T> T postForObject(String url, Object request, Class<T> responseType, Object... uriVariables) {
        String fullUrl = WECHAT_BASE_URL + url;
        logger.debug("WeChat API POST: {}", fullUrl);
        return super.postForObject(fullUrl, request, responseType, uriVariables);
    }

    /**
     * HTTP 请求拦截器
     */
    private static class WeChatHttpInterceptor implements ClientHttpRequestInterceptor {
        @Override
        public ClientHttpResponse intercept(
                HttpRequest request,
                byte[] body,
                ClientHttpRequestExecution execution) throws IOException {

            // Runs for every request sent through this template and logs the URI after its
            // template variables have been expanded.
            logger.debug("Executing WeChat API request: {} {}", request.getMethod(), request.getURI());
            return execution.execute(request, body);
        }
    }
}
