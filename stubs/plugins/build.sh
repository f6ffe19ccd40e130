#!/bin/bash
# Builds the stand-in example plug-ins (each stands in for a user's plug-in) against target/zpe.jar:
#   Transpiler.jar (class Transpiler, for ~/.zpe_tools/transpilers/)
#   Plugin.jar     (class Plugin,     for ~/.zpe_tools/plugins/)
#   Keyword.jar    (class Keyword,    for ~/.zpe_tools/compiler-keywords/)
# Usage: bash stubs/plugins/build.sh OUTPUT_FOLDER      (ZPE_JAR=path overrides target/zpe.jar)
set -euo pipefail

if [ $# -ne 1 ]; then
  echo "usage: $0 OUTPUT_FOLDER" >&2
  exit 2
fi
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(cd "$here/../.." && pwd)"
jar_path="${ZPE_JAR:-$root/target/zpe.jar}"
if [ ! -f "$jar_path" ]; then
  echo "no $jar_path: build it first (mvn -B -q package -DskipTests)" >&2
  exit 1
fi
mkdir -p "$1"
out="$(cd "$1" && pwd)"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

for name in Transpiler Plugin Keyword; do
  mkdir -p "$work/$name"
  javac --release 17 -cp "$jar_path" -d "$work/$name" "$here/$name.java"
  jar cf "$out/$name.jar" -C "$work/$name" .
  echo "built $out/$name.jar"
done
