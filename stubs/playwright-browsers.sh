#!/bin/sh
# Playwright 1.64 can't download its own Chromium here. This lays out a folder for
# PLAYWRIGHT_BROWSERS_PATH where Playwright looks for its builds (browser revision 1248, Chromium 156)
# and links them to Debian's chromium (package chromium, also 156). Run the host with
# PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD=1 PLAYWRIGHT_BROWSERS_PATH=DIR.
set -eu
dir=${1:?usage: playwright-browsers.sh DIR}
revision=1248
case $(uname -m) in
  aarch64|arm64) suffix=linux-arm64 ;;
  *) suffix=linux64 ;;
esac
mkdir -p "$dir/chromium-$revision/chrome-$suffix" "$dir/chromium_headless_shell-$revision/chrome-headless-shell-$suffix"
ln -sf /usr/lib/chromium/chromium "$dir/chromium-$revision/chrome-$suffix/chrome"
ln -sf /usr/lib/chromium/chromium "$dir/chromium_headless_shell-$revision/chrome-headless-shell-$suffix/chrome-headless-shell"
# Marks both as installed, so that "playwright install" leaves them in place.
touch "$dir/chromium-$revision/INSTALLATION_COMPLETE" "$dir/chromium_headless_shell-$revision/INSTALLATION_COMPLETE"
