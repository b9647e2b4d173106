#!/usr/bin/env bash
# Builds the plug-in com.cyralix.welcome, assembles an Eclipse IDE (2024-09 bundles from Maven Central)
# under target/ide and starts it with the plug-in, or runs the plug-in's tests inside it.
#   ./ide.sh start [WORKSPACE] [-nl zh_CN ...]   start the IDE; a fresh workspace unless one is named
#   ./ide.sh test                                run the tests inside the IDE; the exit code follows them
# Without a DISPLAY the IDE runs under Xvfb (xvfb-run).
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
IDE=$ROOT/target/ide
DEPS=$ROOT/target/deps
MODE=${1:-start}
[ $# -gt 0 ] && shift

mvn -B -q package dependency:copy-dependencies -DoutputDirectory="$DEPS"

# Packs the classes of several non-OSGi jars into one bundle that exports every package it holds.
# The org.w3c.css.sac packages are exported at 1.3.0, the rest at the bundle version.
wrap() {
  local bsn=$1 version=$2 dest=$3 dir
  shift 3
  dir=$(mktemp -d)
  for jar in "$@"; do
    unzip -oq "$jar" -d "$dir/classes"
  done
  rm -rf "$dir/classes/META-INF"
  {
    echo "Bundle-ManifestVersion: 2"
    echo "Bundle-SymbolicName: $bsn"
    echo "Bundle-Version: $version"
    echo "DynamicImport-Package: *"
    (cd "$dir/classes" && find . -name '*.class' -printf '%h\n' | sed 's|^\./||; s|/|.|g' | sort -u) \
      | awk -v v="$version" '{ pv = ($0 ~ /^org\.w3c\.css\.sac/) ? "1.3.0" : v
          printf "%s%s;version=\"%s\"", (NR == 1 ? "Export-Package: " : ",\n "), $0, pv }
          END { print "" }'
  } > "$dir/MANIFEST.MF"
  jar cfm "$dest" "$dir/MANIFEST.MF" -C "$dir/classes" .
  rm -rf "$dir"
}

rm -rf "$IDE/plugins"
mkdir -p "$IDE/plugins"
cp "$DEPS"/org.eclipse.osgi-[0-9]*.jar "$IDE/org.eclipse.osgi.jar"
wrap org.apache.batik.css 1.17.0 "$IDE/plugins/org.apache.batik.css_1.17.0.jar" \
  "$DEPS"/batik-*.jar "$DEPS"/xmlgraphics-commons-*.jar "$DEPS"/xml-apis-ext-*.jar "$DEPS"/commons-logging-*.jar
wrap org.apache.commons.jxpath 1.3.0 "$IDE/plugins/org.apache.commons.jxpath_1.3.0.jar" "$DEPS"/commons-jxpath-*.jar

# Every other jar that is an OSGi bundle; the JUnit ones only for the test run.
for jar in "$DEPS"/*.jar; do
  name=$(basename "$jar")
  case $name in
    org.eclipse.osgi-[0-9]*|commons-jxpath-*) continue ;;
    junit-*|opentest4j-*|apiguardian-*) [ "$MODE" = test ] || continue ;;
  esac
  if unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep '^Bundle-SymbolicName:' >/dev/null; then
    cp "$jar" "$IDE/plugins/"
  fi
done
cp target/com.cyralix.welcome_*[0-9].jar "$IDE/plugins/"
[ "$MODE" = test ] && cp target/com.cyralix.welcome_*-tests.jar "$IDE/plugins/"

# Writes config.ini into the configuration folder $1; its .settings (the install-wide preferences) stay.
configure() {
  mkdir -p "$1"
  local bundles="" jar flag
  for jar in "$IDE"/plugins/*.jar; do
    case $(basename "$jar") in
      org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) flag=@2:start ;;
      org.eclipse.core.runtime-*) flag=@start ;;
      *) flag= ;;
    esac
    bundles+="${bundles:+,}reference:file:$jar$flag"
  done
  {
    echo "osgi.bundles=$bundles"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "eclipse.application=org.eclipse.ui.ide.workbench"
  } > "$1/config.ini"
}

launch() {
  local run=(${TIMEOUT:+timeout "$TIMEOUT"} java -jar "$IDE/org.eclipse.osgi.jar" -configuration "$1" -data "$2" -consoleLog -clean)
  shift 2
  if [ -n "${DISPLAY:-}" ]; then
    "${run[@]}" "$@"
  else
    xvfb-run -a -s "-screen 0 1600x1000x24" "${run[@]}" "$@"
  fi
}

case $MODE in
  start)
    workspace=$ROOT/target/workspaces/$(date +%Y%m%d-%H%M%S)
    if [ $# -gt 0 ] && [ "${1#-}" = "$1" ]; then
      workspace=$(realpath -m "$1")
      shift
    fi
    configure "$IDE/configuration"
    echo "Workspace: $workspace (log: $workspace/.metadata/.log)"
    launch "$IDE/configuration" "$workspace" "$@"
    ;;
  test)
    rm -rf "$IDE/test-configuration" "$ROOT/target/test-workspace"
    configure "$IDE/test-configuration"
    # The test fragment's startup class runs the tests, prints "N passed, N failed" and ends the IDE;
    # the timeout ends a run that hangs.
    TIMEOUT=1200 launch "$IDE/test-configuration" "$ROOT/target/test-workspace" "$@"
    ;;
  *)
    echo "usage: $0 start [WORKSPACE] [-nl zh_CN] | $0 test" >&2
    exit 2
    ;;
esac
