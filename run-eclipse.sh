#!/usr/bin/env bash
# Starts the Eclipse IDE with this plug-in installed, on the current X display.
# The IDE is assembled from Maven Central by runtime/pom.xml into target/eclipse.
# Usage: [ZIPROOT=dir] [TARGETROOT=dir] ./run-eclipse.sh [workspace]   (default: target/workspace)
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
cd "$top"
mvn -q -DskipTests package
mvn -q -f runtime/pom.xml package

eclipse=$top/target/eclipse
workspace=$(mkdir -p "${1:-$top/target/workspace}" && cd "${1:-$top/target/workspace}" && pwd)
mkdir -p "$eclipse/configuration"

bundles=
for jar in "$eclipse"/plugins/*.jar "$top"/target/de.selvovex.builduserlibs-*.jar; do
	entry="reference:file:$jar"
	case "$(basename "$jar")" in
		org.eclipse.osgi-*) framework=$jar; continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) entry="$entry@2:start" ;;
		org.eclipse.core.runtime-*) entry="$entry@start" ;;
	esac
	bundles="$bundles${bundles:+,}$entry"
done
cat > "$eclipse/configuration/config.ini" <<INI
osgi.framework=file:$framework
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

props=()
[ -n "${ZIPROOT:-}" ] && props+=("-DZIPROOT=$ZIPROOT")
[ -n "${TARGETROOT:-}" ] && props+=("-DTARGETROOT=$TARGETROOT")
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec java -Xmx1g -Dosgi.requiredJavaVersion=17 "${props[@]}" -jar "$eclipse/launcher.jar" \
	-configuration "$eclipse/configuration" -data "$workspace" \
	-application org.eclipse.ui.ide.workbench -consoleLog -nosplash
