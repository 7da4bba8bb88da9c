/*
 * Tests the auto-configured client against a MockRestServiceServer bound to the WeChatRestTemplate
 * bean, so each expected request is matched in order and answered with canned JSON, with no
 * network. Most tests run in an ApplicationContextRunner given only an app id and a secret; the
 * secret s&x=1 checks that query values are percent-encoded. Calls that need a token first expect
 * the token request, because the service fetches an access token before calling the endpoint, and
 * then expect the endpoint with that token, T1. The remaining tests cover the cache on its own,
 * request serialisation and the root-relative template.
 */
package io.gitee.idafu.wechat.miniapp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import io.gitee.idafu.wechat.miniapp.config.WeChatMiniAppAutoConfiguration;
import io.gitee.idafu.wechat.miniapp.config.WeChatMiniAppProperties;
import io.gitee.idafu.wechat.miniapp.entity.LineColor;
import io.gitee.idafu.wechat.miniapp.entity.request.SubscribeMessageRequest;
import io.gitee.idafu.wechat.miniapp.entity.request.WxaCodeRequest;
import io.gitee.idafu.wechat.miniapp.entity.response.JsCode2SessionResponse;
import io.gitee.idafu.wechat.miniapp.entity.response.PhoneNumberResponse;
import io.gitee.idafu.wechat.miniapp.exception.WeChatException;
import io.gitee.idafu.wechat.miniapp.service.TokenCacheService;
import io.gitee.idafu.wechat.miniapp.service.WeChatMiniAppService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;

import com.fasterxml.jackson.databind.ObjectMapper;

class WeChatMiniAppServiceTest {

    // The secret holds '&' and '=', which must stay encoded inside its own query parameter.
    private static final String TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token"
            + "?grant_type=client_credential&appid=wxapp&secret=s%26x%3D1";

    /**
     * Lifetime of 7200 s; accessTokenIsCachedUntilForcedWithLifetimeFloor shows it is stored for
     * 6900 s.
     */
    private static final String TOKEN_REPLY = "{\"access_token\":\"T1\",\"expires_in\":7200}";

    /**
     * Each run builds a new context, so every test starts with its own empty token cache bean.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(WeChatMiniAppAutoConfiguration.class))
            .withPropertyValues("wechat.miniapp.app-id=wxapp", "wechat.miniapp.app-secret=s&x=1");

    /**
     * bindTo swaps the template's request factory, so requests sent through this bean go to the
     * mock server instead of the network.
     */
    private static MockRestServiceServer bind(AssertableApplicationContext context) {
        return MockRestServiceServer.bindTo(
                context.getBean(io.gitee.idafu.wechat.miniapp.service.WeChatRestTemplate.class)).build();
    }

    /**
     * Queues one token fetch answered with T1; each expectation matches one request, so call this
     * once per fetch the test expects.
     */
    private static void expectToken(MockRestServiceServer server) {
        server.expect(requestTo(TOKEN_URL)).andRespond(withSuccess(TOKEN_REPLY, APPLICATION_JSON));
    }

    @Test
    void startsOnlyWithAppIdAndSecret() {
        // Checks that the class is listed as an auto-configuration candidate on the classpath, so
        // it loads without an explicit import.
        assertThat(ImportCandidates.load(AutoConfiguration.class, getClass().getClassLoader()))
                .contains(WeChatMiniAppAutoConfiguration.class.getName());
        runner.run(context -> assertThat(context).hasSingleBean(WeChatMiniAppService.class)
                .hasSingleBean(io.gitee.idafu.wechat.miniapp.service.WeChatRestTemplate.class)
                .hasSingleBean(TokenCacheService.class));
        // With no app id or secret set, neither the service nor the cache bean is created.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(WeChatMiniAppAutoConfiguration.class))
                .run(context -> assertThat(context).doesNotHaveBean(WeChatMiniAppService.class)
                        .doesNotHaveBean(TokenCacheService.class));
    }

    @Test
    void accessTokenIsCachedUntilForcedWithLifetimeFloor() {
        // The cache is replaced by a Mockito spy so the exact put arguments can be verified while
        // it still stores values.
        runner.withBean(TokenCacheService.class, () -> spy(new TokenCacheService())).run(context -> {
            MockRestServiceServer server = bind(context);
            expectToken(server);
            // The second expectation answers the forced refresh with a short 200-second lifetime.
            server.expect(requestTo(TOKEN_URL)).andRespond(
                    withSuccess("{\"access_token\":\"T2\",\"expires_in\":200}", APPLICATION_JSON));
            WeChatMiniAppService service = context.getBean(WeChatMiniAppService.class);

            assertThat(service.getAccessToken()).isEqualTo("T1");
            // Served from the cache; only two token requests are queued, so a third fetch would
            // fail verification.
            assertThat(service.getAccessToken()).isEqualTo("T1");
            // Passing true skips the cache and fetches T2 from the second expectation.
            assertThat(service.getAccessToken(true)).isEqualTo("T2");
            server.verify();
            TokenCacheService cache = context.getBean(TokenCacheService.class);
            // An expires_in of 7200 is stored as 6900 seconds, 300 less than the reported
            // lifetime.
            verify(cache).put("access_token:wxapp", "T1", 6900, TimeUnit.SECONDS);
            // An expires_in of 200 is stored as 60 seconds, not 200 minus 300, so a minimum
            // lifetime applies.
            verify(cache).put("access_token:wxapp", "T2", 60, TimeUnit.SECONDS);
        });
    }

    @Test
    void failedTokenFetchThrowsAndIsNotCached() {
        runner.run(context -> {
            MockRestServiceServer server = bind(context);
            // The first reply carries errcode 40125; the T1 expectation queued next is consumed by
            // the second call.
            server.expect(requestTo(TOKEN_URL)).andRespond(
                    withSuccess("{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}", APPLICATION_JSON));
            expectToken(server);
            WeChatMiniAppService service = context.getBean(WeChatMiniAppService.class);

            // The error reply becomes a WeChatException whose message includes errmsg.
            assertThatThrownBy(service::getAccessToken).isInstanceOf(WeChatException.class)
                    .hasMessageContaining("invalid appsecret");
            // A new fetch happens here, which shows the failed reply left nothing in the cache.
            assertThat(service.getAccessToken()).isEqualTo("T1");
            server.verify();
        });
    }

    @Test
    void clearedTokenIsFetchedAgain() {
        runner.run(context -> {
            MockRestServiceServer server = bind(context);
            // Two fetches are queued; the second one is only reached because clearAccessToken
            // removed the cached token.
            expectToken(server);
            expectToken(server);
            WeChatMiniAppService service = context.getBean(WeChatMiniAppService.class);

            service.getAccessToken();
            service.clearAccessToken();
            service.getAccessToken();
            server.verify();
        });
    }

    @Test
    void jsCode2SessionReadsPlainTextReply() {
        runner.run(context -> {
            // This call authenticates with appid and secret in the query instead of an access
            // token, so no token expectation is queued.
            bind(context).expect(requestTo("https://api.weixin.qq.com/sns/jscode2session"
                    + "?appid=wxapp&secret=s%26x%3D1&js_code=c1&grant_type=authorization_code"))
                    .andRespond(withSuccess("{\"openid\":\"o1\",\"session_key\":\"k1\"}", MediaType.TEXT_PLAIN));

            // The reply is parsed as JSON even though its content type is text/plain.
            JsCode2SessionResponse session = context.getBean(WeChatMiniAppService.class).jsCode2Session("c1");
            assertThat(session.getOpenid()).isEqualTo("o1");
            assertThat(session.getSessionKey()).isEqualTo("k1");
        });
    }

    @Test
    void sendSubscribeMessagePostsTokenAndBody() {
        runner.run(context -> {
            MockRestServiceServer server = bind(context);
            expectToken(server);
            // The token travels in the query string, and the request fields travel in a JSON body
            // under WeChat's names.
            server.expect(requestTo("https://api.weixin.qq.com/cgi-bin/message/subscribe/send?access_token=T1"))
                    .andExpect(method(HttpMethod.POST))
                    .andExpect(jsonPath("$.touser").value("o1"))
                    .andExpect(jsonPath("$.template_id").value("tpl"))
                    .andExpect(jsonPath("$.data.thing1.value").value("hello"))
                    .andRespond(withSuccess("{\"errcode\":0,\"errmsg\":\"ok\"}", APPLICATION_JSON));
            SubscribeMessageRequest.DataValue value = new SubscribeMessageRequest.DataValue();
            value.setValue("hello");
            SubscribeMessageRequest request = new SubscribeMessageRequest();
            request.setTouser("o1");
            request.setTemplateId("tpl");
            request.setData(Map.of("thing1", value));

            // Returns nothing on errcode 0; verify confirms that both the token request and the
            // send were made.
            context.getBean(WeChatMiniAppService.class).sendSubscribeMessage(request);
            server.verify();
        });
    }

    @Test
    void getPhoneNumberPostsCodeAndReadsPhoneInfo() {
        runner.run(context -> {
            MockRestServiceServer server = bind(context);
            expectToken(server);
            // The phone code is posted as the JSON field code, with the token in the query string.
            server.expect(requestTo("https://api.weixin.qq.com/wxa/business/getuserphonenumber?access_token=T1"))
                    .andExpect(method(HttpMethod.POST))
                    .andExpect(jsonPath("$.code").value("pc"))
                    .andRespond(withSuccess("{\"errcode\":0,\"phone_info\":{\"phoneNumber\":\"13800000000\","
                            + "\"watermark\":{\"appid\":\"wxapp\",\"timestamp\":1}}}", APPLICATION_JSON));

            PhoneNumberResponse response = context.getBean(WeChatMiniAppService.class).getPhoneNumber("pc");
            assertThat(response.getPhoneInfo().getPhoneNumber()).isEqualTo("13800000000");
            // The nested phone_info and watermark objects are mapped as well.
            assertThat(response.getPhoneInfo().getWatermark().getAppid()).isEqualTo("wxapp");
        });
    }

    @Test
    void errcodeRepliesThrow() {
        String error = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
        runner.run(context -> {
            MockRestServiceServer server = bind(context);
            expectToken(server);
            // Matched by method only: the GET is jscode2session, answered as text/plain, and the
            // two POSTs are the subscribe send and the phone-number call, in the order the
            // assertions run.
            server.expect(method(HttpMethod.GET)).andRespond(withSuccess(error, MediaType.TEXT_PLAIN));
            server.expect(method(HttpMethod.POST)).andRespond(withSuccess(error, APPLICATION_JSON));
            server.expect(method(HttpMethod.POST)).andRespond(withSuccess(error, APPLICATION_JSON));
            WeChatMiniAppService service = context.getBean(WeChatMiniAppService.class);
            // The token is fetched up front, so the three calls below reuse it and consume only
            // the queued error replies.
            service.getAccessToken();

            assertThatThrownBy(() -> service.jsCode2Session("c1")).hasMessageContaining("invalid code");
            // An empty request is enough here, because these expectations check only the HTTP
            // method.
            assertThatThrownBy(() -> service.sendSubscribeMessage(new SubscribeMessageRequest()))
                    .isInstanceOf(WeChatException.class).hasMessageContaining("invalid code");
            assertThatThrownBy(() -> service.getPhoneNumber("pc"))
                    .isInstanceOf(WeChatException.class).hasMessageContaining("invalid code");
        });
    }

    @Test
    void tokenCacheDropsExpiredAndDeletedEntries() {
        TokenCacheService cache = new TokenCacheService();
        cache.put("a", "1", 1, TimeUnit.HOURS);
        // A zero timeout sets the expiry to the time of the put, and get treats now >= expiry as
        // expired, so this entry reads as null at once.
        cache.put("b", "2", 0, TimeUnit.SECONDS);
        assertThat(cache.get("a")).isEqualTo("1");
        assertThat(cache.get("b")).isNull();
        // delete removes an entry even when it has not expired yet.
        cache.delete("a");
        assertThat(cache.get("a")).isNull();
    }

    @Test
    void wxaCodeRequestSerialisesWeChatNames() throws Exception {
        LineColor color = new LineColor();
        color.setR(1);
        color.setG(2);
        color.setB(3);
        WxaCodeRequest request = new WxaCodeRequest();
        request.setPath("pages/index");
        request.setLineColor(color);

        // Fields the test never sets still appear, as width 430 and auto_color and is_hyaline
        // false, so those are the request's defaults; the comparison also fixes the property
        // order.
        assertThat(new ObjectMapper().writeValueAsString(request)).isEqualTo("{\"path\":\"pages/index\","
                + "\"width\":430,\"auto_color\":false,\"line_color\":{\"r\":1,\"g\":2,\"b\":3},\"is_hyaline\":false}");
    }

    @Test
    void rootTemplatePrefixesRelativePaths() {
        // Built directly from empty properties, outside any Spring context.
        WeChatRestTemplate template = new WeChatRestTemplate(new WeChatMiniAppProperties());
        MockRestServiceServer server = MockRestServiceServer.bindTo(template).build();
        server.expect(requestTo("https://api.weixin.qq.com/a?x=1")).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("a", MediaType.TEXT_PLAIN));
        server.expect(requestTo("https://api.weixin.qq.com/b")).andExpect(method(HttpMethod.POST))
                .andRespond(withSuccess("b", MediaType.TEXT_PLAIN));

        assertThat(template.getForObject("/a?x={x}", String.class, 1)).isEqualTo("a");
        // POST requests get the same prefix.
        assertThat(template.postForObject("/b", "body", String.class)).isEqualTo("b");
        server.verify();
    }
}
