/*
 * Registers the WeChat mini-app beans only when WeChatMiniAppService is on the classpath and both
 * wechat.miniapp.app-id and wechat.miniapp.app-secret are set and not false. The HTTP client bean
 * is built from the bound properties, then handed to the service bean together with a Redis string
 * template.
 */
package io.gitee.idafu.wechat.miniapp;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 微信小程序自动配置
 */
@Configuration
@ConditionalOnClass(WeChatMiniAppService.class)
@EnableConfigurationProperties(WeChatMiniAppProperties.class)
@ConditionalOnProperty(prefix = "wechat.miniapp", value = {"app-id", "app-secret"})
public class WeChatMiniAppAutoConfiguration {

    // Skipped when the application already defines a WeChatRestTemplate, so a custom client
    // replaces this one and is the one injected into the service below.
    @Bean
    @ConditionalOnMissingBean
    public WeChatRestTemplate weChatRestTemplate(WeChatMiniAppProperties properties) {
        return new WeChatRestTemplate(properties);
    }

    // Requires a StringRedisTemplate bean from elsewhere in the context; without one, this bean
    // cannot be created.
    @Bean
    @ConditionalOnMissingBean
    public WeChatMiniAppService weChatMiniAppService(
            WeChatMiniAppProperties properties,
            WeChatRestTemplate weChatRestTemplate,
            StringRedisTemplate stringRedisTemplate) {
        return new WeChatMiniAppService(properties, weChatRestTemplate, stringRedisTemplate);
    }
}
