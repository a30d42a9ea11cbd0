#!/bin/bash
# Creates, if missing, the hosts file and the local test key (password "changeit") for GameServer.java in the directory given.
set -e
dir=${1:?usage: setup.sh <dir>}
names="ranking.example scores.example gamestudio.example appvendor.example www.gamestudio.example"
mkdir -p "$dir"
[ -f "$dir/hosts" ] || echo "127.0.0.1 $names" > "$dir/hosts"
if [ ! -f "$dir/server.p12" ]; then
	san=$(printf 'dns:%s,' $names)
	out=$(keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 1825 -dname "CN=scores.example" \
		-ext "SAN=${san%,}" -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit 2>&1) || { echo "$out" >&2; exit 1; }
fi
