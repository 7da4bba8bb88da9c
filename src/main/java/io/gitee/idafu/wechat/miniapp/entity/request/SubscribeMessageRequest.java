/*
 * Holds the body of a subscribe-message send. Jackson writes each field under WeChat's snake_case
 * name, and data maps each template keyword to an object whose only field is value, as in
 * {"thing1":{"value":"hello"}}.
 */
package io.gitee.idafu.wechat.miniapp.entity.request;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 订阅消息请求
 */
@Data
public class SubscribeMessageRequest
{
    /** 接收者openid */
    @JsonProperty("touser")
    private String touser;
    /** 模板id */
    @JsonProperty("template_id")
    private String templateId;
    /** 点击后跳转的小程序页面 */
    @JsonProperty("page")
    private String page;
    /** 模板内容，键为模板关键词 */
    @JsonProperty("data")
    private Map<String, DataValue> data;

    /**
     * 模板关键词的值
     */
    @Data
    public static class DataValue {
        @JsonProperty("value")
        private String value;
    }
}
