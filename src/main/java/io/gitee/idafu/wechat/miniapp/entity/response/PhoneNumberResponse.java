/*
 * Deserializes a phone number reply: phone_info maps to nested PhoneInfo, whose watermark maps to
 * Watermark, alongside the fields inherited from WeChatResponse.
 */
package io.gitee.idafu.wechat.miniapp.entity.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class PhoneNumberResponse extends WeChatResponse
{
    @JsonProperty("phone_info")
    private PhoneInfo phoneInfo;

    /**
     * Lombok skips its own setter because this one exists, so Jackson binds phone_info through
     * this explicit method.
     */
    @JsonProperty("phone_info")
    public void setPhoneInfo(PhoneInfo phoneInfo) {
        this.phoneInfo = phoneInfo;
    }

    @Data
    public static class PhoneInfo {
        @JsonProperty("phoneNumber")
        private String phoneNumber;

        @JsonProperty("purePhoneNumber")
        private String purePhoneNumber;

        @JsonProperty("countryCode")
        private String countryCode;

        @JsonProperty("watermark")
        private Watermark watermark;
    }

    @Data
    public static class Watermark {
        @JsonProperty("timestamp")
        private Long timestamp;
        @JsonProperty("appid")
        private String appid;
    }
}
