#!/usr/bin/env bash
# Starts the WeChat API stand-in (stubs/) and runs the example application against it.
# Usage: bash example/run.sh [LOGIN_CODE PHONE_CODE TEMPLATE_ID]
set -euo pipefail
cd "$(dirname "$0")/.."
APP_ID=wx-example-app
APP_SECRET='example&secret='
[ $# -gt 0 ] || set -- login-code-1 phone-code-1 order-shipped

ls target/wechat-miniapp-*.jar >/dev/null 2>&1 || mvn -B -q -DskipTests package
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt

# A self-signed certificate for the WeChat host, used by the stand-in as key and by the example as trust.
KEYSTORE=target/stub-keystore.p12
if [ ! -f "$KEYSTORE" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=api.weixin.qq.com \
    -ext san=dns:api.weixin.qq.com -storetype PKCS12 -keystore "$KEYSTORE" -storepass changeit -keypass changeit
fi

java stubs/WeChatApiStub.java "$KEYSTORE" "$APP_ID" "$APP_SECRET" &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null || true' EXIT
for _ in $(seq 60); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $STUB_PID || exit 1
  sleep 0.5
done

# Under set -e the script exits with the example's code; the trap stops the stand-in.
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore="$KEYSTORE" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "$(ls target/wechat-miniapp-*.jar):$(cat target/classpath.txt)" example/WeChatMiniAppExample.java \
  --wechat.miniapp.app-id="$APP_ID" --wechat.miniapp.app-secret="$APP_SECRET" "$@"
