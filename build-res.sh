#!/usr/bin/env bash
# Собирает ресурсы приложения aapt2 с id из закоммиченного R.java, сверяет их и готовит хост:
# test_config.properties для Robolectric и TLS-сертификат заглушки API (tunnel-api.example).
# Использование: build-res.sh <target> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
out=$1
framework=$2
res=$out/res
mkdir -p "$res" "$out/test-classes/com/android/tools"

# R.java → строки вида "io.cynomex.app:id/activationRow = 0x7f020000"
awk '/static final class/ {type = $5}
     /public static int/ {sub(";", "", $6); print "io.cynomex.app:" type "/" $4 " = " $6}' \
    src/main/java/io/cynomex/app/R.java | sort > "$res/stable-ids.txt"

rm -f "$res/compiled.zip"
aapt2 compile --dir src/main/res -o "$res/compiled.zip"
# framework-res API 29 не знает specialUse (API 34) и <queries> (API 30): aapt2 получает копию
# манифеста без foregroundServiceType, а <queries> для него только предупреждение. Robolectric
# читает сам исходный манифест.
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml > "$res/AndroidManifest.xml"
aapt2 link -I "$framework" --manifest "$res/AndroidManifest.xml" --warn-manifest-validation \
    --stable-ids "$res/stable-ids.txt" --emit-ids "$res/emitted-ids.txt" \
    -o "$res/app.apk" "$res/compiled.zip"

# id в apk должны совпасть с R.java один в один
if ! diff <(sort "$res/emitted-ids.txt") "$res/stable-ids.txt"; then
    echo "ОШИБКА: id ресурсов в apk расходятся с R.java" >&2
    exit 1
fi

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$res/app.apk")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=io.cynomex.app
EOF

# Самоподписанный сертификат заглушки API: ключ для сервера, он же хранилище доверия клиента
if [ ! -f "$out/api-tls.p12" ]; then
    keytool -genkeypair -alias api -keyalg EC -groupname secp256r1 -validity 365 \
        -dname CN=tunnel-api.example -ext san=dns:tunnel-api.example \
        -storetype PKCS12 -keystore "$out/api-tls.p12" -storepass changeit -keypass changeit
fi
