#!/usr/bin/env bash
# Developer test run, for work in progress: like tools/dev-compile.sh (own build folder, the whole tree
# less A.N.kt pieces and $DIR/excludes), then runs the tests matching PATTERN (surefire -Dtest).
# Usage: tools/dev-test.sh NAME PATTERN   -> /work/build/NAME/test.log, target/surefire-reports
set -uo pipefail
name="${1:?name}"; pattern="${2:?test pattern}"; root="$(cd "$(dirname "$0")/.." && pwd)"
dir="/work/build/$name"; mkdir -p "$dir"; touch "$dir/excludes"
cd "$root"
{ find src/main/java -name '*.[0-9]*.kt'; grep -rl 'object `ComposableSingletons\$' src/main/java
  echo it/selvitro/customer/features/explore/SavedContentDimPointerHandler.kt
  echo it/selvitro/customer/features/nearby/DepartureSheetItemContent.java; } \
  | sed 's#^src/main/java/##' > "$dir/auto-excludes"
rsync -a --delete --delete-excluded --exclude-from="$dir/auto-excludes" --exclude-from="$dir/excludes" src/main/java/ "$dir/src/"
[ -d stubs/stripe ] && rsync -a stubs/stripe/ "$dir/src/"
rsync -a --delete src/main/res/ "$dir/res/"
[ -d "src/main/res/values-$name" ] && rsync -a "src/main/res/values-$name" "$dir/res/"
export APP_RES="$dir/res"
# test sources: all of src/test/kotlin less the paths (relative to it) in $DIR/test-excludes
touch "$dir/test-excludes"
rsync -a --delete --delete-excluded --exclude-from="$dir/test-excludes" src/test/kotlin/ "$dir/test-src/"
for slot in 1 2 3 1 2 3 1 2 3 1 2 3 1 2 3 1 2 3 1 2 3; do
  exec 9>"/tmp/dev-compile.slot$slot"
  if flock -w 20 9; then break; fi
done
mvn -B -o -Dbuild.dir="$dir/target" -Dapp.src="$dir/src" -Dtest.src="$dir/test-src" -Dtest="$pattern" -Dsurefire.failIfNoSpecifiedTests=false test > "$dir/test.log" 2>&1
rc=$?
flock -u 9
grep -aE 'Tests run:|FAIL|ERROR\]' "$dir/test.log" | head -40
echo "rc=$rc; full log: $dir/test.log; reports: $dir/target/surefire-reports"
