#!/usr/bin/env bash
# Developer build of the whole tree, for work in progress: compiles every file of src/main/java
# (less the A.N.kt pieces, the files the pom excludes and the paths listed in $DIR/excludes) into
# its own build folder, so that several people can work at once, and lists the errors per file.
# With a PATTERN it also compiles src/test/kotlin (less the paths listed in $DIR/test-excludes)
# and runs the tests matching it (surefire -Dtest).
# Usage: tools/dev-compile.sh NAME           -> /work/build/NAME/errors.txt (file:line:col message)
#        tools/dev-compile.sh NAME PATTERN   -> /work/build/NAME/test.log, target/surefire-reports
set -uo pipefail
name="${1:?name}"; pattern="${2:-}"; root="$(cd "$(dirname "$0")/.." && pwd)"
dir="/work/build/$name"; mkdir -p "$dir"; touch "$dir/excludes" "$dir/test-excludes"
cd "$root"
{ find src/main/java -name '*.[0-9]*.kt' | sed 's#^src/main/java/##'
  sed -n 's#.*<exclude name="\([^"]*\)"/>.*#\1#p' pom.xml; } > "$dir/auto-excludes"
rsync -a --delete --delete-excluded --exclude-from="$dir/auto-excludes" --exclude-from="$dir/excludes" src/main/java/ "$dir/src/"
[ -d stubs/stripe ] && rsync -a stubs/stripe/ "$dir/src/"
# translations in progress are left out, except for the one whose name is given (it, de, fr)
rsync -a --delete src/main/res/ "$dir/res/"
[ -d "src/main/res/values-$name" ] && rsync -a "src/main/res/values-$name" "$dir/res/"
export APP_RES="$dir/res"
# at most three builds at a time on this machine (memory)
for slot in 1 2 3 1 2 3 1 2 3 1 2 3 1 2 3 1 2 3 1 2 3; do
  exec 9>"/tmp/dev-compile.slot$slot"
  if flock -w 20 9; then break; fi
done
if [ -n "$pattern" ]; then
  rsync -a --delete --delete-excluded --exclude-from="$dir/test-excludes" src/test/kotlin/ "$dir/test-src/"
  mvn -B -o -Dbuild.dir="$dir/target" -Dapp.src="$dir/src" -Dtest.src="$dir/test-src" -Dtest="$pattern" \
    -Dsurefire.failIfNoSpecifiedTests=false test > "$dir/test.log" 2>&1
  rc=$?
  flock -u 9
  grep -aE 'Tests run:|FAIL|ERROR\]' "$dir/test.log" | head -40
  echo "rc=$rc; full log: $dir/test.log; reports: $dir/target/surefire-reports"
  exit $rc
fi
mvn -B -o -Dbuild.dir="$dir/target" -Dapp.src="$dir/src" compile > "$dir/log" 2>&1
rc=$?
flock -u 9
grep -aE '^\[ERROR\] /.*\.(kt|java)' "$dir/log" | sed "s#^\[ERROR\] $dir/src/##; s#^\[ERROR\] ##" \
  | sed -E 's#^([^:]+\.kt): \(([0-9]+), ([0-9]+)\) #\1:\2:\3 #' | sort -u > "$dir/errors.txt"
echo "rc=$rc; $(wc -l < "$dir/errors.txt") errors in $(cut -d: -f1 "$dir/errors.txt" | sort -u | wc -l) files; details: $dir/errors.txt"
grep -aq 'BUILD SUCCESS' "$dir/log" || grep -aE '^\[ERROR\]' "$dir/log" | grep -vE '\.(kt|java)' | head -5
