/*
 * Request body for generating a mini program code, which Jackson serializes using the snake_case
 * JSON names given on each field.
 */
package io.gitee.idafu.wechat.miniapp.entity.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.gitee.idafu.wechat.miniapp.entity.LineColor;
import lombok.Data;

/**
 * A new instance starts with width 430, autoColor false and isHyaline false; path and lineColor
 * stay null until set.
 */
@Data
public class WxaCodeRequest
{
    /** 小程序页面路径 */
    @JsonProperty("path")
    private String path;
    /** 二维码宽 */
    @JsonProperty("width")
    private Integer width = 430;
    /** 是否自动配色 */
    @JsonProperty("auto_color")
    private Boolean autoColor = false;
    /** 线条颜色 */
    @JsonProperty("line_color")
    private LineColor lineColor;
    /** 透明背景 */
    @JsonProperty("is_hyaline")
    private Boolean isHyaline = false;
}
