#!/usr/bin/env bash
# The start command (README, "Start the app"): builds the app, then AppStartTest starts the stand-in server and the
# app under Robolectric from its manifest, prints the texts of the screen it reaches and saves target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppStartTest "$@"
