package io.gitee.idafu.wechat.miniapp.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * access_token响应
 */
@Data
public class AccessTokenResponse extends WeChatResponse
{
    /** 接口调用凭证 */
    @JsonProperty("access_token")
    private String accessToken;
    /** 有效时长（秒） */
    @JsonProperty("expires_in")
    private Integer expiresIn;
}
