package io.gitee.idafu.wechat.miniapp.exception;

/**
 * 微信小程序异常类
 */
public class WeChatException extends RuntimeException {

    /** 错误码 */
    private final Integer errorCode;

    /**
     * 构造方法
     * @param message 异常信息
     */
    public WeChatException(String message) {
        super(message);
        // Exceptions built without an error code keep it null.
        this.errorCode = null;
    }

    /**
     * 构造方法
     * @param message 异常信息
     * @param cause 异常原因
     */
    public WeChatException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
    }

    /**
     * 构造方法
     * @param errorCode 错误码
     * @param message 异常信息
     */
    public WeChatException(Integer errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * 构造方法
     * @param errorCode 错误码
     * @param message 异常信息
     * @param cause 异常原因
     */
    public WeChatException(Integer errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public Integer getErrorCode() {
        // May return null; every exception thrown by WeChatMiniAppService carries no code, only a
        // message.
        return errorCode;
    }
}
