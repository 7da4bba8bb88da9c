/*
 * Wraps four WeChat mini program server calls: fetching an access token, exchanging a login code
 * for a session, sending a subscribe message and reading a user's phone number. The token is
 * cached per app ID in the shared TokenCacheService. The message and phone number calls obtain it
 * through getAccessToken(), so they trigger a server refresh when the cache has no usable entry.
 * Every call goes through WeChatRestTemplate with a relative path whose placeholders are filled
 * from a parameter map. An unusable reply, including a null body, ends in a WeChatException
 * carrying the server's errmsg.
 */
package io.gitee.idafu.wechat.miniapp.service;

import io.gitee.idafu.wechat.miniapp.config.WeChatMiniAppProperties;
import io.gitee.idafu.wechat.miniapp.entity.request.SubscribeMessageRequest;
import io.gitee.idafu.wechat.miniapp.entity.response.AccessTokenResponse;
import io.gitee.idafu.wechat.miniapp.entity.response.JsCode2SessionResponse;
import io.gitee.idafu.wechat.miniapp.entity.response.PhoneNumberResponse;
import io.gitee.idafu.wechat.miniapp.entity.response.WeChatResponse;
import io.gitee.idafu.wechat.miniapp.exception.WeChatException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 微信小程序服务类
 */
public class WeChatMiniAppService {

    private static final Logger logger = LoggerFactory.getLogger(WeChatMiniAppService.class);

    private final WeChatMiniAppProperties properties;

    private final WeChatRestTemplate restTemplate;

    /**
     * Holds tokens between calls; getAccessToken and clearAccessToken depend on building the same
     * key for the same app.
     */
    private final TokenCacheService tokenCacheService;

    /** 获取access_token API */
    private static final String API_GET_ACCESS_TOKEN =
            "/cgi-bin/token?grant_type=client_credential&appid={appid}&secret={secret}";

    /** 获取session API */
    private static final String API_JSCODE_TO_SESSION =
            "/sns/jscode2session?appid={appid}&secret={secret}&js_code={js_code}&grant_type=authorization_code";

    /** 发送订阅消息 API */
    private static final String API_SEND_SUBSCRIBE_MESSAGE =
            "/cgi-bin/message/subscribe/send?access_token={access_token}";

    /** 获取手机号 API */
    private static final String API_GET_PHONE_NUMBER =
            "/wxa/business/getuserphonenumber?access_token={access_token}";

    public WeChatMiniAppService(WeChatMiniAppProperties properties,
                                WeChatRestTemplate restTemplate,
                                TokenCacheService tokenCacheService) {
        this.properties = properties;
        this.restTemplate = restTemplate;
        this.tokenCacheService = tokenCacheService;
    }

    /**
     * 获取access_token（带缓存）
     * @return access_token
     * @throws WeChatException 获取异常
     */
    public String getAccessToken() throws WeChatException {
        return getAccessToken(false);
    }

    /**
     * 获取access_token
     * @param forceRefresh 是否强制刷新
     * @return access_token
     * @throws WeChatException 获取异常
     */
    public String getAccessToken(boolean forceRefresh) throws WeChatException {
        // The key includes the app ID so that app configurations sharing one cache keep separate
        // tokens; clearAccessToken builds the identical string and must stay in step with it.
        String cacheKey = "access_token:" + properties.getAppId();

        // 尝试从缓存获取
        if (!forceRefresh) {
            String cachedToken = tokenCacheService.get(cacheKey);
            // An empty or blank cached value counts as a miss and falls through to a fresh server
            // request, just as forceRefresh being true does.
            if (StringUtils.hasText(cachedToken)) {
                logger.debug("Using cached access token");
                return cachedToken;
            }
        }

        // 从微信服务器获取
        logger.info("Refreshing access token for appId: {}", properties.getAppId());

        Map<String, String> params = new HashMap<>();
        params.put("appid", properties.getAppId());
        params.put("secret", properties.getAppSecret());

        // The map keys must match the {appid} and {secret} placeholders in the path template,
        // because the rest template expands and encodes them by name.
        AccessTokenResponse response = restTemplate.getForObject(
                API_GET_ACCESS_TOKEN,
                AccessTokenResponse.class,
                params
        );

        // A reply without token text is treated as a failure even when it carries no error code.
        if (response != null && StringUtils.hasText(response.getAccessToken())) {
            // 缓存access_token，提前5分钟过期
            int expiresIn = Math.max(response.getExpiresIn() - 300, 60);
            // The cache lifetime is the server's expires_in minus 300 seconds, with a floor of 60:
            // 7200 gives 6900, while 200 gives 60 rather than a negative value.
            tokenCacheService.put(cacheKey, response.getAccessToken(), expiresIn, TimeUnit.SECONDS);

            logger.info("Access token refreshed, expires in: {} seconds", expiresIn);
            return response.getAccessToken();
        }

        // A null body produces the message "null response"; otherwise the server's errmsg is
        // appended, and that value may itself be null.
        throw new WeChatException("Failed to get access token: " +
                (response != null ? response.getErrmsg() : "null response"));
    }

    /**
     * 清除缓存的access_token
     */
    public void clearAccessToken() {
        // Removes only this app's entry, so the next getAccessToken call fetches a new token from
        // the server.
        String cacheKey = "access_token:" + properties.getAppId();
        tokenCacheService.delete(cacheKey);
        logger.info("Access token cleared for appId: {}", properties.getAppId());
    }

    /**
     * 获取session key和openid
     * @param jsCode 登录凭证
     * @return session信息
     * @throws WeChatException 获取异常
     */
    public JsCode2SessionResponse jsCode2Session(String jsCode) throws WeChatException {
        Map<String, String> params = new HashMap<>();
        params.put("appid", properties.getAppId());
        params.put("secret", properties.getAppSecret());
        params.put("js_code", jsCode);

        JsCode2SessionResponse response = restTemplate.getForObject(
                API_JSCODE_TO_SESSION,
                JsCode2SessionResponse.class,
                params
        );

        // Success here means the reply has no errcode at all; any errcode value leads to the
        // exception below.
        if (response != null && response.getErrcode() == null) {
            return response;
        }

        throw new WeChatException("Failed to get session: " +
                (response != null ? response.getErrmsg() : "null response"));
    }

    /**
     * 发送订阅消息
     * @param request 订阅消息请求
     * @throws WeChatException 发送异常
     */
    public void sendSubscribeMessage(SubscribeMessageRequest request) throws WeChatException {
        // Uses the cached token when one is present; a token the server rejects surfaces as the
        // exception below until clearAccessToken or getAccessToken(true) replaces it.
        String accessToken = getAccessToken();

        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);

        // The request object is sent as the body, while only the token goes into the query string.
        WeChatResponse response = restTemplate.postForObject(
                API_SEND_SUBSCRIBE_MESSAGE,
                request,
                WeChatResponse.class,
                params
        );

        if (response != null && response.isSuccess()) {
            return;
        }

        throw new WeChatException("Failed to send subscribe message: " +
                (response != null ? response.getErrmsg() : "null response"));
    }

    /**
     * 获取用户手机号信息
     * @param code 手机号授权凭证
     * @return 手机号信息
     * @throws WeChatException 获取异常
     */
    public PhoneNumberResponse getPhoneNumber(String code) throws WeChatException {
        String accessToken = getAccessToken();

        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);

        // The code is sent as a one-field body {"code": ...}, separate from the token in the query
        // string.
        Map<String, String> request = new HashMap<>();
        request.put("code", code);

        PhoneNumberResponse response = restTemplate.postForObject(
                API_GET_PHONE_NUMBER,
                request,
                PhoneNumberResponse.class,
                params
        );

        // This method and sendSubscribeMessage rely on the reply's isSuccess() to decide, unlike
        // jsCode2Session.
        if (response != null && response.isSuccess()) {
            return response;
        }

        throw new WeChatException("Failed to get phone number: " +
                (response != null ? response.getErrmsg() : "null response"));
    }
}
