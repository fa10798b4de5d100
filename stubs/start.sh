#!/bin/sh
# Starts the HTTPS stand-in (ApiStandIn.java) for api.deepl.com, api.deepseek.com, api.x.ai and
# api.openai.com on 127.0.0.1:${STANDIN_PORT:-443}, making once under stubs/run/ its certificate,
# trust store and hosts file. Prints the JVM options that point the program at it (its log:
# stubs/run/standin.log). Env: STANDIN_PORT, DEEPL_KEY, AI_KEY, STOREPASS.
# Sound devices stand in too: PulseAudio with a null sink "speakers" as the default output and its
# monitor as the default input (ALSA's pulse plugin makes it ALSA's default device), so that what is
# played reaches the microphone.
D=$(cd "$(dirname "$0")/.." && pwd); R=$D/stubs/run; P=${STOREPASS:-standin-pass}
PORT=${STANDIN_PORT:-443}; HOSTS="api.deepl.com api-free.deepl.com api.deepseek.com api.x.ai api.openai.com"
mkdir -p "$R" && cd "$D" || exit 1
if [ ! -f "$R/truststore.jks" ]; then
    SAN=$(for h in $HOSTS localhost; do printf 'DNS:%s,' $h; done)IP:127.0.0.1
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.deepl.com \
        -ext "SAN=$SAN" -storetype PKCS12 -keystore "$R/keystore.p12" -storepass "$P" >&2 &&
    keytool -exportcert -rfc -alias standin -keystore "$R/keystore.p12" -storepass "$P" -file "$R/cert.pem" >&2 &&
    keytool -importcert -noprompt -alias standin -file "$R/cert.pem" -storetype JKS \
        -keystore "$R/truststore.jks" -storepass "$P" >&2 || exit 1
fi
echo "127.0.0.1 localhost $HOSTS" > "$R/hosts"
if ! { [ -f "$R/pid" ] && kill -0 "$(cat "$R/pid")" 2>/dev/null; }; then
    java stubs/ApiStandIn.java "$PORT" "$R/keystore.p12" "$P" "${DEEPL_KEY:-test-deepl-key}" \
        "${AI_KEY:-test-ai-key}" stubs/glossaries.tsv > "$R/standin.log" 2>&1 &
    echo $! > "$R/pid"
    i=0
    until curl -s -o /dev/null --cacert "$R/cert.pem" --resolve "api.deepl.com:$PORT:127.0.0.1" \
            "https://api.deepl.com:$PORT/v2/languages"; do
        i=$((i+1)); sleep 0.5
        if [ $i -gt 60 ] || ! kill -0 "$(cat "$R/pid")" 2>/dev/null; then cat "$R/standin.log" >&2; exit 1; fi
    done
    echo "stand-in running, pid $(cat "$R/pid"), log $R/standin.log" >&2
fi
if ! pactl info >/dev/null 2>&1; then
    pulseaudio -D --exit-idle-time=-1 2>/dev/null
    pactl load-module module-null-sink sink_name=speakers >/dev/null &&
    pactl set-default-sink speakers && pactl set-default-source speakers.monitor || exit 1
fi
echo "-Djdk.net.hosts.file=$R/hosts -Djavax.net.ssl.trustStore=$R/truststore.jks -Djavax.net.ssl.trustStorePassword=$P"
