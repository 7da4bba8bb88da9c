package io.gitee.idafu.wechat.miniapp.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 登录凭证校验响应
 */
@Data
public class JsCode2SessionResponse extends WeChatResponse
{
    /** 用户唯一标识 */
    @JsonProperty("openid")
    private String openid;
    /** 会话密钥 */
    @JsonProperty("session_key")
    private String sessionKey;
    /** 开放平台唯一标识 */
    @JsonProperty("unionid")
    private String unionid;
}
