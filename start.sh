#!/usr/bin/env bash
# Starts the app: launches the manifest's launcher activity under Robolectric and prints each screen it reaches.
# APP_RUN_MS sets how long it runs (default 8000 ms).
set -euo pipefail
cd "$(dirname "$0")"
bash build/setup.sh
mvn -B -q test -Dtest=AppRunner -Dapp.runMs="${APP_RUN_MS:-8000}" -Dsurefire.failIfNoSpecifiedTests=false 2>target/start-stderr.log | grep -E '^(==|   )'
