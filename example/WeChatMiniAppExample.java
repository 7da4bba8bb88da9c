/*
 * Runs the library end to end from the command line. It starts a Spring context from the given
 * arguments and exchanges the first non-option argument, a login code, for an openid. It then
 * reads a phone number with the second argument and sends a subscribe message to that openid,
 * using the third argument as the template id. A WeChatException prints its message and sets the
 * exit status to 1. The context is closed through SpringApplication.exit before the process exits.
 */
package example;

import io.gitee.idafu.wechat.miniapp.entity.request.SubscribeMessageRequest;
import io.gitee.idafu.wechat.miniapp.entity.response.JsCode2SessionResponse;
import io.gitee.idafu.wechat.miniapp.exception.WeChatException;
import io.gitee.idafu.wechat.miniapp.service.WeChatMiniAppService;

import java.util.List;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用：登录、获取手机号并发送订阅消息
 * Run: java example/WeChatMiniAppExample.java --wechat.miniapp.app-id=ID --wechat.miniapp.app-secret=SECRET
 *      LOGIN_CODE PHONE_CODE TEMPLATE_ID
 */
@SpringBootApplication
public class WeChatMiniAppExample {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(WeChatMiniAppExample.class, args);
        // Options such as --wechat.miniapp.app-id are bound as properties and left out of this
        // list, so indexes 0 to 2 are the three codes; fewer than three arguments raise an
        // IndexOutOfBoundsException, which is not caught.
        List<String> codes = context.getBean(ApplicationArguments.class).getNonOptionArgs();
        WeChatMiniAppService service = context.getBean(WeChatMiniAppService.class);
        int status = 0;
        try {
            JsCode2SessionResponse session = service.jsCode2Session(codes.get(0));
            System.out.println("openid: " + session.getOpenid());
            System.out.println("phone number: " + service.getPhoneNumber(codes.get(1)).getPhoneInfo().getPhoneNumber());

            SubscribeMessageRequest.DataValue value = new SubscribeMessageRequest.DataValue();
            value.setValue("Your order has shipped");
            SubscribeMessageRequest message = new SubscribeMessageRequest();
            message.setTouser(session.getOpenid());
            message.setTemplateId(codes.get(2));
            message.setData(Map.of("thing1", value));
            service.sendSubscribeMessage(message);
            System.out.println("subscribe message sent");
        } catch (WeChatException e) {
            System.out.println("WeChat error: " + e.getMessage());
            status = 1;
        }
        // status is reassigned in the catch, so it is not effectively final; the exit-code lambda
        // needs this final copy.
        int exitCode = status;
        System.exit(SpringApplication.exit(context, () -> exitCode));
    }
}
