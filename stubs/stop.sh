#!/bin/sh
# Stops the HTTPS API stand-in started by stubs/start.sh (its pid is in stubs/run/pid) and PulseAudio.
R=$(cd "$(dirname "$0")" && pwd)/run
[ -f "$R/pid" ] && kill "$(cat "$R/pid")" 2>/dev/null; rm -f "$R/pid"
pulseaudio --kill 2>/dev/null
