#!/usr/bin/env bash
# Android resource/AAR helper, run by maven-antrun-plugin in generate-sources (see pom.xml).
# Lives in tools/, not build/ (Android .gitignore files usually ignore build/).
#
#   android-res.sh unpack BUILD_DIR
#     in : BUILD_DIR/aars-main.txt, BUILD_DIR/aars-all.txt  (':'-separated .aar paths, written by
#          dependency:build-classpath with includeTypes=aar, scope runtime / test)
#     out: BUILD_DIR/aar/<group>.<name>/          every AAR unzipped (values XML patched for aapt v1)
#          BUILD_DIR/classes/                     classes.jar (+ libs/*.jar) of main AARs: on every class path from here
#          BUILD_DIR/test-classes/                classes of test-only AARs (androidx.test:monitor, ...)
#          BUILD_DIR/databinding/dep-artifacts/   the AARs' data-binding/* (setter stores, BR ids) for the processor
#          BUILD_DIR/databinding/dep-class-log/   the AARs' data-binding-base-class-log/*
#
#   android-res.sh aapt BUILD_DIR MANIFEST APP_RES_DIR EXTRA_R_PACKAGES
#     APP_RES_DIR is the app's res with data binding markup stripped (DataBindingPrep output).
#     out: BUILD_DIR/generated-sources/r/  R.java for the manifest package, each EXTRA_R_PACKAGES entry (':'-separated,
#                                          e.g. com.evnolio.chatlite: same ids as the app's R) and every AAR package
#                                          whose R.txt is non-empty
#          BUILD_DIR/app.ap_               compiled resources + binary manifest (Robolectric's android_resource_apk)
set -euo pipefail
mode=$1
out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

read_list() { # $1 = file with a ':'-separated path list -> one path per line
  tr ':' '\n' < "$1" | sed '/^$/d'
}

aar_dir() { # $1 = .aar path in a Maven repo (<group dirs>/<artifact>/<version>/<artifact>-<version>.aar)
  # -> BUILD_DIR/aar/<last group segment>.<artifact>-<version> (plain artifact names clash: kpswitch's is "library")
  echo "$out/aar/$(basename "$(dirname "$(dirname "$(dirname "$1")")")").$(basename "$1" .aar)"
}

unpack() { # $1 = .aar path; echoes the unpack dir
  local d
  d=$(aar_dir "$1")
  if [ ! -f "$d/.done" ] || [ "$1" -nt "$d/.done" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$1" -d "$d"
    # Debian's aapt is aapt v1 and its framework-res.apk is API 29; AARs are made by aapt2. Rewrite what v1 rejects:
    #  <attr name="android:lStar"/> (API 31, androidx.core >= 1.7, styleable ColorStateListItem)
    #        -> an app attr android_lStar, so R.styleable.ColorStateListItem_android_lStar still exists for core's code
    #  <id name="x"/>                              -> <item name="x" type="id"/>
    #  <attr format="..." name="android:..."/>     -> no format (a framework attr may not be re-declared with a format)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
    fi
    touch "$d/.done"
  fi
  echo "$d"
}

extract_classes() { # $1 = unpack dir, $2 = target class dir
  if [ -f "$1/classes.jar" ]; then unzip -q -o "$1/classes.jar" -d "$2"; fi
  for j in "$1"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  rm -f "$2/META-INF/MANIFEST.MF"
}

case "$mode" in
unpack)
  mkdir -p "$out/aar" "$out/classes" "$out/test-classes"
  rm -rf "$out/databinding/dep-artifacts" "$out/databinding/dep-class-log"
  mkdir -p "$out/databinding/dep-artifacts" "$out/databinding/dep-class-log"
  declare -A is_main=()
  n=0; t=0
  while read -r f; do
    is_main[$f]=1
    d=$(unpack "$f")
    extract_classes "$d" "$out/classes"
    if [ -d "$d/data-binding" ]; then cp -r "$d/data-binding/." "$out/databinding/dep-artifacts/"; fi
    if [ -d "$d/data-binding-base-class-log" ]; then cp -r "$d/data-binding-base-class-log/." "$out/databinding/dep-class-log/"; fi
    n=$((n+1))
  done < <(read_list "$out/aars-main.txt")
  while read -r f; do
    [ -z "${is_main[$f]:-}" ] || continue
    d=$(unpack "$f")
    extract_classes "$d" "$out/test-classes"
    t=$((t+1))
  done < <(read_list "$out/aars-all.txt")
  echo "android-res.sh: $n AARs unpacked (classes -> $out/classes), $t test-only AARs (classes -> $out/test-classes)"
  ;;
aapt)
  manifest=$3
  res=$4
  extra_pkgs=$5
  command -v aapt >/dev/null && [ -f "$fw" ] || {
    echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
    exit 1
  }
  res_args=()
  pkgs=()
  [ -n "$extra_pkgs" ] && pkgs+=("$extra_pkgs")
  while read -r f; do
    d=$(aar_dir "$f")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    # a library's code references <its package>.R only if it has resources (R.txt non-empty)
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done < <(read_list "$out/aars-main.txt")
  extra=$(IFS=:; echo "${pkgs[*]}")
  rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
  # -S order = priority: the app's res first, libraries as overlays (--auto-add-overlay adds what the app lacks)
  # the app's assets (next to the manifest), if any
  asset_args=()
  if [ -d "$(dirname "$manifest")/assets" ]; then asset_args=(-A "$(dirname "$manifest")/assets"); fi
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" \
    -S "$res" "${res_args[@]}" "${asset_args[@]}" \
    -I "$fw" \
    -J "$out/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$out/app.ap_"
  echo "android-res.sh: aapt with $((${#res_args[@]} / 2)) AAR res dirs; R classes: $(find "$out/generated-sources/r" -name R.java | wc -l)"
  ;;
*)
  echo "usage: android-res.sh unpack BUILD_DIR | aapt BUILD_DIR MANIFEST RES_DIR EXTRA_R_PACKAGES" >&2
  exit 2
  ;;
esac
