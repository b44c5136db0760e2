#!/usr/bin/env bash
# Stand-in for a speaker and a microphone: a private PulseAudio with two null sinks.
#   start      starts it and prints the environment the JVM needs (eval "$(stubs/audio/fake-audio.sh start)")
#   play FILE  plays a WAV into the microphone (real-time pace)
#   stop       ends this PulseAudio
# Speaker = null sink "speaker" (default sink); microphone = monitor of null sink "mic" (default source).
set -e
DIR="${FAKE_AUDIO_DIR:-/tmp/fake-audio}"
export XDG_RUNTIME_DIR="$DIR"
export PULSE_SERVER="unix:$DIR/pulse/native"
case "$1" in
  start)
    mkdir -p "$DIR" && chmod 700 "$DIR"
    cat > "$DIR/default.pa" <<PA
load-module module-native-protocol-unix auth-anonymous=1 socket=$DIR/pulse/native
load-module module-null-sink sink_name=speaker
load-module module-null-sink sink_name=mic
set-default-sink speaker
set-default-source mic.monitor
PA
    pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit -n -F "$DIR/default.pa" \
      --use-pid-file=yes --log-target=file:"$DIR/pulse.log" 2>/dev/null || true
    for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
    pactl info >/dev/null
    echo "export XDG_RUNTIME_DIR=$DIR PULSE_SERVER=$PULSE_SERVER"
    ;;
  play)
    paplay --device=mic "$2"
    ;;
  stop)
    pulseaudio --kill 2>/dev/null || true
    ;;
  *)
    echo "usage: $0 start|play FILE.wav|stop" >&2; exit 2
    ;;
esac
