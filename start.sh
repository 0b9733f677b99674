#!/usr/bin/env bash
# Starts the app: the provider stand-in (on port 8080, or $STANDIN_PORT), MainActivity under
# Robolectric, and leaves a screenshot of its screen. Usage: bash start.sh [screenshot.png]
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "${1:-screenshot.png}")
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$out" -Dstandin.port="${STANDIN_PORT:-8080}"
echo "Screenshot: $out"
