/*
 * Registers the mini program client beans only when WeChatMiniAppService is on the classpath and
 * both wechat.miniapp.app-id and app-secret are set to a value other than false, binding
 * WeChatMiniAppProperties from configuration. The rest template and token cache become separate
 * beans, and Spring injects them with the properties into the service.
 */
package io.gitee.idafu.wechat.miniapp.config;

import io.gitee.idafu.wechat.miniapp.service.TokenCacheService;
import io.gitee.idafu.wechat.miniapp.service.WeChatMiniAppService;
import io.gitee.idafu.wechat.miniapp.service.WeChatRestTemplate;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动装配入口
 * @see WeChatMiniAppProperties
 * @see WeChatMiniAppService
 */
@Configuration
@ConditionalOnClass(WeChatMiniAppService.class)
@EnableConfigurationProperties(WeChatMiniAppProperties.class)
@ConditionalOnProperty(prefix = "wechat.miniapp", value = {"app-id", "app-secret"})
public class WeChatMiniAppAutoConfiguration
{
    // Any user-defined WeChatRestTemplate bean replaces this one, and that custom bean is the one
    // the service method below receives.
    @Bean
    @ConditionalOnMissingBean
    public WeChatRestTemplate weChatRestTemplate(WeChatMiniAppProperties properties) {
        return new WeChatRestTemplate(properties);
    }

    @Bean
    @ConditionalOnMissingBean
    public TokenCacheService tokenCacheService() {
        return new TokenCacheService();
    }

    // Spring resolves all three parameters from the context, so an overriding template or token
    // cache bean reaches the service without further changes here.
    @Bean
    @ConditionalOnMissingBean
    public WeChatMiniAppService weChatMiniAppService(
        WeChatMiniAppProperties properties,
        WeChatRestTemplate weChatRestTemplate,
        TokenCacheService tokenCacheService
    ) {
        return new WeChatMiniAppService(properties, weChatRestTemplate, tokenCacheService);
    }
}
