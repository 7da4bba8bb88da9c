package io.gitee.idafu.wechat.miniapp.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 微信接口通用响应
 */
@Data
public class WeChatResponse
{
    /** 错误码 */
    @JsonProperty("errcode")
    private Integer errcode;
    /** 错误信息 */
    @JsonProperty("errmsg")
    private String errmsg;

    /**
     * An absent errcode counts as success, as does 0.
     */
    public boolean isSuccess() {
        return errcode == null || errcode == 0;
    }
}
