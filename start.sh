#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric, and leaves a screenshot of its screen.
# Usage: bash start.sh [screenshot.png]
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "${1:-screenshot.png}")
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$out"
echo "Screenshot: $out"
