package io.gitee.idafu.wechat.miniapp.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Data;

/**
 * 微信小程序配置
 */
@Data
@ConfigurationProperties(prefix = "wechat.miniapp")
public class WeChatMiniAppProperties
{
    /** 小程序appId */
    private String appId;
    /** 小程序appSecret */
    private String appSecret;
    /** 连接超时（毫秒） */
    private int connectTimeout = 5000;
    /** 读取超时（毫秒） */
    private int readTimeout = 5000;
}
