package io.gitee.idafu.wechat.miniapp.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 二维码线条颜色
 */
@Data
public class LineColor
{
    /** 红 */
    @JsonProperty("r")
    private Integer r;
    /** 绿 */
    @JsonProperty("g")
    private Integer g;
    /** 蓝 */
    @JsonProperty("b")
    private Integer b;
}
